package app.attrs;

import android.widget.ImageView;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.Player;

import app.ui.AppUtils;

import java.util.List;

public class PlayerAdapter extends u3.a_2<Player, u3.b_2> {

  public PlayerAdapter(int layoutResId, List<Player> data) {
    super(layoutResId, data);
  }

  @Override
  public void C(u3.b_2 holder, Player item) {

    holder.X(R.id.tvPlayerName, item.getName());
    // Captain and wicket-keeper count only when the value is exactly 1. Any other value passes
    // false for that icon and leaves its drawable unset.
    if (item.getIsCaptain() == 1){
      holder.V(R.id.imgCaptain,true);
      holder.W(R.id.imgCaptain,R.drawable.ic_squad_captain);
    }else{
      holder.V(R.id.imgCaptain,false);
    }
    if (item.getIsWicketKeeper() ==1){
      holder.V(R.id.imgPlayerRoll,true);
      holder.W(R.id.imgPlayerRoll,R.drawable.ic_squad_wkeeper);
    }
    else{
      holder.V(R.id.imgPlayerRoll,false);
    }
    ImageView ivProfile = com.norvirex.streaming.R(R.id.imgPlayer);
    AppUtils.loadImage(u, item.getPhoto(), ivProfile, true, true, -1, false, null, "s", "user_profile/");
  }
}
