package epic.mychart.android.library.webapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One name/value pair that a web workflow is launched with (the "queryparameters" extra). It is a
 * web page query parameter like {@link com.brivitra.patientengagement.core.mychartweb.Parameter},
 * with its own Parcelable creator.
 */
public class Parameter extends com.brivitra.patientengagement.core.mychartweb.Parameter {

    public Parameter(String name, String value) {
        super(name, value);
    }

    public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
        @Override
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in.readString(), in.readString());
        }

        @Override
        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };
}
