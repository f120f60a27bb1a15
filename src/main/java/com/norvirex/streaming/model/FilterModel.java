/*
 * A filter row that can be passed through a Parcel: the label is written first, then the checked
 * flag as one byte.
 */
package com.norvirex.streaming.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of a single-choice filter dialog: its label and whether it is checked.
 */
public class FilterModel implements Parcelable {
    private String name;
    private boolean check;

    public FilterModel(String name, boolean check) {
        this.name = name;
        this.check = check;
    }

    protected FilterModel(Parcel in) {
        name = in.readString();
        // Reads the fields in the order writeToParcel wrote them, and any byte other than 0 counts
        // as checked.
        check = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // The flag goes out as 1 or 0 after the name; changing this order would break the Parcel
        // constructor.
        dest.writeByte((byte) (check ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FilterModel> CREATOR = new Creator<FilterModel>() {
        @Override
        public FilterModel createFromParcel(Parcel in) {
            return new FilterModel(in);
        }

        @Override
        public FilterModel[] newArray(int size) {
            return new FilterModel[size];
        }
    };
}
