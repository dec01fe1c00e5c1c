/*
 * Describes one download as an ordered list of "dss." key/value string entries. Builder adds nine
 * fixed entries, and build() appends a "dss.pos" entry holding a JSON map of positions to manifest
 * URLs. The spec moves between components as flat JSON through toJson/fromJson, can be recovered
 * from a media3 Download whose request data wraps that JSON under "dlspec", and crosses process
 * boundaries as a Parcel of a count followed by key/value pairs. getValue reads entries back by
 * key.
 */
package com.ralronia.aegis.core.download2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.dash.VdoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadServiceSpec implements Parcelable {

    /**
     * Order is kept by writeToParcel and the Parcel constructor; getValue returns the first entry
     * with a matching key.
     */
    public final List<Entry> entries;

    public static final class Entry {
        public final String key;
        public final String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public DownloadServiceSpec(List<Entry> entries) {
        this.entries = entries;
    }

    public static class Builder {
        public final ArrayList<Entry> entries = new ArrayList<>();

        // position key (h_<n>) -> manifest url
        public final JSONObject json = new JSONObject();

        public Builder(String mid, String loc, String type,
                       String meta,
                       String dashManifestUrl,
                       String licenseUrl,
                       String fallbackServers,
                       String tokenJson,
                       String downloaderOptions) {
            entries.add(new Entry("dss.mid", mid));
            entries.add(new Entry("dss.loc", loc));
            entries.add(new Entry("dss.type", type));
            entries.add(new Entry("dss.meta", meta));
            entries.add(new Entry("dss.manf", dashManifestUrl));
            entries.add(new Entry("dss.lic", licenseUrl));
            entries.add(new Entry("dss.fbservers", fallbackServers));
            entries.add(new Entry("dss.lictokenparams", tokenJson));
            entries.add(new Entry("dss.dlopts", downloaderOptions));
        }

        /**
         * Negative positions and null or empty URLs are skipped without error; reusing a position
         * replaces its URL, so putPosition(2, "a") then putPosition(2, "b") leaves {"h_2":"b"}.
         */
        public Builder putPosition(int position, String dashManifestUrl) throws JSONException {
            if (position >= 0 && !VdoUtils.isNullOrEmpty(dashManifestUrl)) {
                json.put("h_" + String.valueOf(position), dashManifestUrl);
            }
            return this;
        }

        /**
         * The position map is stored as a JSON string inside an entry; build appends it to the
         * builder's own list and hands that same list to the spec.
         */
        public DownloadServiceSpec build() {
            String value = json.toString();
            entries.add(new Entry("dss.pos", value));
            return new DownloadServiceSpec(entries);
        }
    }

    /**
     * With org.json, putting a null value removes the key, so entries whose value is null are
     * absent from the output; for a repeated key, the last value wins.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Entry entry: entries) {
            json.put(entry.key, entry.value);
        }
        return json.toString();
    }

    public static DownloadServiceSpec fromJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // Only the fallback servers may be missing; every other key is read with getString and
        // throws JSONException when absent.
        String fallback = json.optString("dss.fbservers", null);
        DownloadServiceSpec.Builder builder = new DownloadServiceSpec.Builder(
                json.getString("dss.mid"), json.getString("dss.loc"),
                json.getString("dss.type"),
                json.getString("dss.meta"),
                json.getString("dss.manf"),
                json.getString("dss.lic"),
                fallback,
                json.getString("dss.lictokenparams"),
                json.getString("dss.dlopts")
        );
        // "dss.pos" holds a nested JSON string, so it is parsed a second time.
        JSONObject latestManifests = new JSONObject(json.getString("dss.pos"));
        Iterator<String> iterator = latestManifests.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // A key such as "h_3" gives position 3; a key without an underscore throws
            // ArrayIndexOutOfBoundsException, and a non-numeric suffix throws
            // NumberFormatException, neither of which is a JSONException.
            int position = Integer.parseInt(key.split("_")[1]);
            builder.putPosition(position, latestManifests.getString(key));
        }
        return builder.build();
    }

    /**
     * Each of the three stages logs its failure and leaves null for the next. Only a failure
     * inside fromJson is also recorded through DbAdapter together with the spec string, and the
     * method then returns null; null request data surfaces as the caught NullPointerException.
     */
    public static DownloadServiceSpec fromDownload(Download download, Context context) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new String(download.request.data, Charsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
        }

        String specJson = null;
        if (jsonObject != null) {
            try {
                specJson = jsonObject.getString("dlspec");
            } catch (JSONException | NullPointerException e) {
                VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
            }
        }
        try {
            return fromJson(specJson);
        } catch (JSONException | NullPointerException e) {
            VdoUtils.logError("DlServiceSpec", Log.getStackTraceString(e));
            DbAdapter.getInstance(context).recordCrash(e, specJson, true);
        }
        return null;
    }

    /**
     * Linear scan; null means either that no entry has the key or that the stored value itself is
     * null.
     */
    public String getValue(String key) {
        for (Entry entry: entries) {
            if (entry.key.equals(key)) {
                return entry.value;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first, and the Parcel constructor reads fields in exactly this
        // order, so both sides must change together.
        dest.writeInt(entries.size());
        for (Entry entry: entries) {
            dest.writeString(entry.key);
            dest.writeString(entry.value);
        }
    }

    /**
     * Required by Parcelable; delegates to the Parcel constructor.
     */
    public static final Creator<DownloadServiceSpec> CREATOR = new Creator<DownloadServiceSpec>() {
        @Override
        public DownloadServiceSpec createFromParcel(Parcel source) {
            return new DownloadServiceSpec(source);
        }

        @Override
        public DownloadServiceSpec[] newArray(int size) {
            return new DownloadServiceSpec[size];
        }
    };

    public DownloadServiceSpec(Parcel source) {
        int nfields = source.readInt();
        this.entries = new ArrayList<>();
        for (int i = 0; i < nfields; i++) {
            String key = source.readString();
            String value = source.readString();
            this.entries.add(new Entry(key, value));
        }
    }

}
