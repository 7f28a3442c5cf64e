/*
 * SegKey identifies a volume by view position, series instance UID, series date-time and instance
 * number. Keys are built from a DICOM data set by fromDS, or parsed by str2key from the "_"-joined
 * "name=value" form that toString writes. Equality and hashing ignore case in the UID and
 * date-time, so keys read from differently cased sources match in hash-based collections.
 */
package elbelor.cmn;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import elbelor.dcm.DcmDataSet;
import elbelor.util.core.NumberUtil;
import elbelor.vtk.Vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Volume-level 식별 키 (view position, SeriesUID, 시리즈 일시, instance 번호).
 *
 * <p>equals 는 SeriesUID·시리즈 일시를 대소문자 무시로 비교한다.</p>
 */
public class SegKey {

    /**
     * Sentinel that str2key returns for unusable input; its instance number of -1 keeps it
     * distinct from parsed keys, which default to 0.
     */
    public static final SegKey EMPTY = new SegKey(Enums.MGViewPosition.Undefined, "undefined", "undefined", -1);

    protected static Logger log = LoggerFactory.getLogger(SegKey.class);

    private Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
    private String srsinstuid = "undefined_series_instance_uid_0020_000e";
    private String seriesdatetime = "series_date_time___if_empty_set_study_date_time";
    private int instanceNo = 0;

    public SegKey(Enums.MGViewPosition t, String seriesUID, String seriesDateTime, int iNo) {
        type = t;
        srsinstuid = seriesUID;
        seriesdatetime = seriesDateTime;
        instanceNo = iNo;
    }

    /** "_" 로 구분된 "이름=값" 목록 문자열을 SegKey 로 변환. 형식이 맞지 않으면 EMPTY. */
    public static SegKey str2key(String strValue) {

        if (strValue == null || strValue.isBlank())
            return EMPTY;

        strValue = strValue.replace("\"", "");
        // Three parts means the instance number was left out, for example
        // "Type=X_SeriesUID=1.2_Series DateTime=20200101 1200"; any other count is rejected.
        String[] splits = strValue.split("_");
        if (splits.length != 3 && splits.length != 4)
            return EMPTY;

        Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
        String srsinstuid = "";
        String seriesdatetime = "";
        int instanceNo = 0;

        List<String> ls = new ArrayList<>();
        for (String s : splits) {

            // Only the position of a part decides its field, and the name before "=" is ignored; a
            // part without "=" yields an empty value.
            String[] kv = s.split("=");
            if (kv.length < 2)
                ls.add("");
            else
                ls.add(kv[1]);

        }

        try {
            // An unknown view position name gives EMPTY instead of throwing out of the parser.
            type = Enums.MGViewPosition.valueOf(ls.get(0));
        } catch (IllegalArgumentException e) {
            return EMPTY;
        }
        srsinstuid = ls.get(1);
        seriesdatetime = ls.get(2);
        instanceNo = (ls.size() > 3) ? NumberUtil.safeCastInt(ls.get(3)) : 0;

        return new SegKey(type, srsinstuid, seriesdatetime, instanceNo);
    }

    /** SeriesUID 부재 시 "NoValue" sentinel. 시리즈 일시가 비면 스터디 일시 사용. */
    public static SegKey fromDS(DcmDataSet ds) {
        if (ds == null)
            return null;

        Enums.MGViewPosition type = Vtk3DUtil.getmgViewPosition(ds);
        String srsinstuid = ds.findValue("SeriesInstanceUID", "NoValue");
        // Date and time are joined with a space, so when both are absent the value is " ", which
        // isBlank detects; if only one is present it is kept as it is.
        String srsdatetime = ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", "");
        if (srsdatetime.isBlank())
            srsdatetime = ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime", "");

        int instanceNo = NumberUtil.safeCastInt(ds.findValue("InstanceNumber", "0"));
        return new SegKey(type, srsinstuid, srsdatetime, instanceNo);
    }

    public Enums.MGViewPosition getType() {
        return type;
    }

    public String getSrsInstUID() {
        return srsinstuid;
    }

    public String getSeriesDateTime() {
        return seriesdatetime;
    }

    public int getInstanceNo() {
        return instanceNo;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o instanceof SegKey) {
            SegKey key = (SegKey) o;
            return (type == key.type && srsinstuid.compareToIgnoreCase(key.srsinstuid) == 0 && seriesdatetime.compareToIgnoreCase(key.seriesdatetime) == 0 && instanceNo == key.instanceNo);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // foldCase maps each character the way compareToIgnoreCase compares it, so keys that
        // equals treats as equal also get the same hash.
        return Objects.hash(type, foldCase(srsinstuid), foldCase(seriesdatetime), instanceNo);
    }

    private static String foldCase(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
            sb.append(Character.toLowerCase(Character.toUpperCase(s.charAt(i))));
        return sb.toString();
    }

    @Override
    public String toString() {

        // The labels are for reading only, since str2key takes each field by its position.
        StringJoiner sj = new StringJoiner("_");
        sj.add("Type=" + type);
        sj.add("SeriesUID=" + srsinstuid);
        sj.add("Series DateTime=" + seriesdatetime);
        sj.add("InstainceNo=" + instanceNo);

        return sj.toString();
    }
}
