/*
 * Lists pages with a single check mark and fast-scroll sections keyed by first letter. getSections
 * scans the list and records, for each new upper-cased first letter, the index of the first page
 * carrying it; getPositionForSection reads those indexes back. The selection lives in
 * selectedIndex: toggleSelection sets it and refreshes the list, and convert checks only the row
 * at that position, rewriting each item's check flag to match.
 */
package app.attrs;

import android.content.Context;
import android.widget.SectionIndexer;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.FacebookPage;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FacebookPageAdapter extends BaseListAdapter<FacebookPage, BaseViewHolder> implements SectionIndexer {

  public List<FacebookPage> pages;
  public Context context;
  public ArrayList<Integer> sectionPositions;
  public int selectedIndex = 0;

  public FacebookPage selectedPage;

  public boolean checkVisible = true;

  public FacebookPageAdapter(Context mContext, int layoutResId, ArrayList<FacebookPage> list) {
    super(layoutResId, list);
    this.pages = list;
    context = mContext;
  }

  /**
   * sectionPositions is built by getSections, so calling this first throws NullPointerException.
   * section must be below the number of sections returned.
   */
  @Override
  public int getPositionForSection(int section) {
    return this.sectionPositions.get(section);
  }

  @Override
  public int getSectionForPosition(int position) {
    // Every position maps to section 0.
    return 0;
  }

  @Override
  public Object[] getSections() {
    // Sections follow list order, not alphabetical order: for names "b1", "a1", "b2" the sections
    // are B and A, with positions 0 and 1. Pages with an empty name add no section.
    ArrayList<String> sections = new ArrayList<>(26);
    this.sectionPositions = new ArrayList<>(26);
    int i = 0;
    for (int size = this.pages.size(); i < size; i++) {

      if (this.pages.get(i).getName().length() > 0) {
        String section = String.valueOf(pages.get(i).getName().charAt(0)).toUpperCase();
        if (!sections.contains(section)) {
          sections.add(section);
          this.sectionPositions.add(i);
        }

      }

    }
    return sections.toArray(new String[0]);
  }

  @Override
  public void convert(BaseViewHolder helper, FacebookPage item) {
    helper.setText(R.id.txt_filter_title, item.getName());

    // The check follows the row position, not the item, and each bind overwrites the item's flag,
    // so a flag set elsewhere lasts only until that row is bound again.
    if (selectedIndex == (helper.getAdapterPosition())) {
      helper.setChecked(R.id.txt_filter_check, true);
      item.setCheck(true);
    } else {
      item.setCheck(false);
      helper.setChecked(R.id.txt_filter_check, false);
    }

    if (checkVisible) {
      helper.setVisible(R.id.txt_filter_check, true);
    } else {
      helper.setVisible(R.id.txt_filter_check, false);
    }
  }

  /**
   * The flag is flipped here, but selectedIndex is set to position either way. convert then derives the
   * flags from selectedIndex, not from this flip.
   */
  public void toggleSelection(int position) {

    if (getData().get(position).isCheck()) {
      getData().get(position).setCheck(false);
    } else {
      getData().get(position).setCheck(true);

    }
    selectedIndex = position;
    selectedPage = getData().get(position);

    notifyDataSetChanged();
  }

}
