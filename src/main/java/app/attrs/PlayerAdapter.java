/*
 * Binds each player to a row with the name, a captain badge and a wicket-keeper badge, and loads
 * the player's photo into the profile image through AppUtils.loadImage.
 */
package app.attrs;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;
import android.widget.ImageView;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.Player;

import app.ui.AppUtils;

import java.util.List;

public class PlayerAdapter extends BaseListAdapter<Player, BaseViewHolder> {

  public PlayerAdapter(int layoutResId, List<Player> data) {
    super(layoutResId, data);
  }

  @Override
  protected void convert(BaseViewHolder holder, Player item) {

    holder.setText(R.id.tvPlayerName, item.getName());
    // Each badge shows only when its flag equals exactly 1. Both branches set visibility, so every
    // bind fully decides the badge state, whatever the view showed before.
    if (item.getIsCaptain() == 1){
      holder.setVisible(R.id.imgCaptain,true);
      holder.setImageResource(R.id.imgCaptain,R.drawable.ic_squad_captain);
    }else{
      holder.setVisible(R.id.imgCaptain,false);
    }
    if (item.getIsWicketKeeper() ==1){
      holder.setVisible(R.id.imgPlayerRoll,true);
      holder.setImageResource(R.id.imgPlayerRoll,R.drawable.ic_squad_wkeeper);
    }
    else{
      holder.setVisible(R.id.imgPlayerRoll,false);
    }
    ImageView ivProfile = holder.getView(R.id.imgPlayer);
    AppUtils.loadImage(mContext, item.getPhoto(), ivProfile, true, true, -1, false, null, "s", "user_profile/");
  }
}
