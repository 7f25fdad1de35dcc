/*
 * Groups recent documents into display buckets keyed by an elapsed-time label, a parent folder and
 * a media type (image, video or other), and builds localized summary text for each bucket. A
 * caller creates a bucket from a FormatTime, a MIME type and a parent path, then appends documents
 * with addDoc. equals and hashCode compare only the time label, the parent and the derived type,
 * so an existing bucket can be found and reused for a new document. The text methods read string
 * resources and the current locale from the shared DApp instance.
 */
package com.ralrilor.app.filemanager.model;

import android.support.annotation.StringRes;

import com.ralrilor.app.filemanager.DApp;
import com.ralrilor.app.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentHistoryInfo {
    private FormatTime formatTime;
    private String parent;
    private String mimeType;
    private List<DocumentInfo> infos;
    public static final int TYPE_IMAGE = 1;
    /**
     * TYPE_IMAGE << 1 is 2, so the three type codes are 1, 2 and 3.
     */
    public static final int TYPE_VIDEO = TYPE_IMAGE << 1;
    public static final int TYPE_OTHER = 3;

    public RecentHistoryInfo() {
    }

    public RecentHistoryInfo(FormatTime formatTime, String mimeType, String parent) {
        this.formatTime = formatTime;
        this.mimeType = mimeType;
        this.parent = parent;
        infos = new ArrayList<>();
    }

    /**
     * Picks the image, video or document word for this bucket's type. When the locale country is
     * ES and size is above one, it appends a plural suffix: "es" after the image word and "s"
     * after the others.
     */
    private String typeInfo(int size) {
        int type = getType();
        if (type == TYPE_IMAGE) {
            if (isSpanish() && size > 1) {
                return DApp.getInstance().getString(R.string.image) + "es";
            } else {
                return DApp.getInstance().getString(R.string.image);
            }
        }
        if (type == TYPE_VIDEO) {
            if (isSpanish() && size > 1) {
                return DApp.getInstance().getString(R.string.video) + "s";
            } else {
                return DApp.getInstance().getString(R.string.video);
            }

        }
        if (isSpanish() && size > 1) {
            return DApp.getInstance().getString(R.string.document) + "s";
        } else {
            return DApp.getInstance().getString(R.string.document);
        }

    }

    /**
     * Returns this so that calls can be chained. It needs the three-argument constructor, because
     * the no-argument one leaves infos null.
     */
    public RecentHistoryInfo addDoc(DocumentInfo doc) {
        infos.add(doc);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Two buckets are equal when isSameType holds, whatever documents they hold; mimeType
        // counts only through its derived type code.
        return obj instanceof RecentHistoryInfo && isSameType((RecentHistoryInfo) obj);
    }

    public FormatTime getFormatTime() {
        return formatTime;
    }

    public List<DocumentInfo> getInfos() {
        return infos;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getParent() {
        return parent;
    }

    public String getSrcInfo() {
        // Fills the file_src_info pattern with the parent folder's last path segment, the type
        // word and the document count; for example, parent "/storage/DCIM" gives "DCIM".
        String ret = String.format(DApp.getInstance().getString(R.string.file_src_info),
                new File(parent).getName(), typeInfo(infos.size()), infos.size());
        // With more than one document in a Spanish locale, "viene" in the formatted text is
        // replaced with "vienen".
        return infos.size() > 1 && isSpanish() ? ret.replace("viene", "vienen") : ret;
    }

    public int getType() {
        // Only the prefix is tested, so "image/png" gives TYPE_IMAGE, while a null type or
        // "audio/mpeg" falls through to TYPE_OTHER.
        if (mimeType != null) {
            if (mimeType.startsWith("image"))
                return TYPE_IMAGE;
            if (mimeType.startsWith("video"))
                return TYPE_VIDEO;
        }
        return TYPE_OTHER;
    }

    @Override
    public int hashCode() {
        // Each part comes from a field that isSameType compares, so equal buckets get equal
        // hashes; formatTime and parent must be non-null.
        return formatTime.hashCode() & parent.hashCode() & getType();
    }

    public boolean isOther() {
        return getType() == TYPE_OTHER;
    }

    public boolean isSameType(RecentHistoryInfo rhf) {
        return formatTime.equals(rhf.formatTime) && parent.equals(rhf.parent) && getType() == rhf.getType();
    }

    public boolean isSpanish() {
        // Checks only the locale's country code against "ES"; the language is not consulted.
        return DApp.getInstance().getResources().getConfiguration().locale.getCountry().equals("ES");
    }

    /**
     * Turns an elapsed time in seconds into one whole number plus a unit string resource: minutes
     * below an hour, hours below a day, and days otherwise.
     */
    public static class FormatTime {
        private long diffTime_in_second;
        @StringRes
        private int timeUnit;
        private int time;

        public FormatTime(long diffTime_in_second) {
            this.diffTime_in_second = diffTime_in_second;
            // Integer division truncates at each step. 5400 s gives 90 minutes, which is not below
            // 60, so it becomes 1 hour. 200000 s gives 3333 minutes and then 55 hours, so it
            // becomes 2 days.
            time = (int) (diffTime_in_second / (1 * 60));
            if (time < 60) {
                this.timeUnit = R.string.minute_before;
            } else {
                time = (int) (diffTime_in_second / 60 / 60);
                if (time < 24) {
                    this.timeUnit = R.string.hour_before;
                } else {
                    time = (int) (diffTime_in_second / 60 / 60 / 24);
                    this.timeUnit = R.string.day_before;
                }
            }
        }

        public String buildTimeInfo() {
            // Java division truncates toward zero, so -59 to 59 seconds give 0 and the "only just"
            // text. Larger negative values, such as -120 s (time -2), give an empty string.
            if (time < 0)
                return "";
            else if (time == 0)
                return DApp.getInstance().getString(R.string.only_just);
            return String.format(DApp.getInstance().getString(timeUnit), time);
        }

        @Override
        public boolean equals(Object obj) {
            // Compares the rounded label and not the raw seconds, so 3700 s and 7100 s (both 1
            // hour) are equal.
            return obj instanceof FormatTime && (time == ((FormatTime) obj).time)
                    && (timeUnit == ((FormatTime) obj).timeUnit);
        }

        public long getDiffTime_in_second() {
            return diffTime_in_second;
        }

        @Override
        public int hashCode() {
            // Uses only time and timeUnit, the same fields equals compares, so equal labels hash
            // alike.
            return time & timeUnit;
        }
    }
}
