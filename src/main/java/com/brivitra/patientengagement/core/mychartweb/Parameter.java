/*
 * Carries a name and a value across Parcel boundaries: writeToParcel writes the name and then the
 * value, and the private Parcel constructor reads them back in that same order for CREATOR.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One name/value pair of a web page's query string.
 */
public class Parameter implements Parcelable {
    private final String _name;
    private final String _value;

    public Parameter(String name, String value) {
        _name = name;
        _value = value;
    }

    /**
     * The reads must follow the write order in writeToParcel; swapping either side swaps name and
     * value after a round trip.
     */
    private Parameter(Parcel in) {
        _name = in.readString();
        _value = in.readString();
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeString(_value);
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
