/*
 * Parcelable record of one browser tab holding its uuid, display name and url. writeToParcel
 * writes uuid, name and url in that order, so the CREATOR must read them back in that same order.
 * toString shows only name and url.
 */
package app.browser3;

import strings.AppPreferences;

import android.os.Parcel;
import android.os.Parcelable;

public final class TabConfiguration implements Parcelable {
    public static final Parcelable.Creator<TabConfiguration> CREATOR = new com.google.android.material.datepicker.d_2(7);
    public String name;
    public String url;
    public String uuid;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("TabConfiguration{name='");
        builder.append(this.name);
        builder.append("', url='");
        return AppPreferences.appendAndClose(builder, this.url, "'}");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.uuid);
        parcel.writeString(this.name);
        parcel.writeString(this.url);
    }
}
