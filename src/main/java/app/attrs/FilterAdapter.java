package app.attrs;

import android.content.Context;
import android.widget.SectionIndexer;

import com.norvirex.streaming.R;
import com.norvirex.streaming.model.FilterModel;

import app.adapter.BaseListAdapter;
import app.adapter.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select reads each item's own check flag, while single-select derives every check from
 * selectedIndex alone.
 */
public class FilterAdapter extends BaseListAdapter<FilterModel, BaseViewHolder> implements SectionIndexer {

    public Context context;
    public boolean multiSelect = false;
    public int selectedIndex = 0;
    public ArrayList<Integer> sectionPositions;
    public boolean showCheckBox = true;
    public List<FilterModel> filters;

    public FilterAdapter(Context context, int layoutResourceId, ArrayList<FilterModel> filters, boolean multiSelect) {
        super(layoutResourceId, filters);
        this.filters = filters;
        this.context = context;
        this.multiSelect = multiSelect;
    }

    @Override
    public void convert(BaseViewHolder helper, FilterModel filterListModel) {

        helper.setText(R.id.txt_filter_title, filterListModel.getName());

        if(multiSelect) {
            if (filterListModel.isCheck()) {
                helper.setChecked(R.id.txt_filter_check, true);
            }
            else {
                helper.setChecked(R.id.txt_filter_check, false);
            }
        }
        else {
            // Binding rewrites the item's flag to match selectedIndex, so in single-select mode
            // flags are current only for rows bound since the last change.
            if(selectedIndex == helper.getAdapterPosition()){
                helper.setChecked(R.id.txt_filter_check, true);
                filterListModel.setCheck(true);
            }
            else {
                filterListModel.setCheck(false);
                helper.setChecked(R.id.txt_filter_check, false);
            }
        }

        if(showCheckBox){
            helper.setVisible(R.id.txt_filter_check,true);
        }
        else {
            helper.setVisible(R.id.txt_filter_check,false);
        }

    }
    /**
     * Flips the flag and records pos as selectedIndex; in single-select mode the next bind
     * overrides the flipped flag.
     */
    public void toggleSelection(int pos) {
        if(getData().get(pos).isCheck()) {
            getData().get(pos).setCheck(false);
        }
        else{
            getData().get(pos).setCheck(true);
        }
        selectedIndex = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int section) {
        // sectionPositions stays null until getSections() runs, so calling this first throws a
        // NullPointerException.
        return sectionPositions.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    // Builds the index from the upper-cased first letter of each name, remembering where each letter first appears.
    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<String>(26);
        sectionPositions = new ArrayList<>(26);
        for (int i = 0, size = filters.size(); i < size; i++) {
            // Empty names get no section. For example, "apple", "Avocado", "beta" give A at 0 and
            // B at 2.
            if(filters.get(i).getName().length()>0) {
                String section = String.valueOf(filters.get(i).getName().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    sectionPositions.add(i);
                }
            }
        }
        return sections.toArray(new String[0]);
    }
}
