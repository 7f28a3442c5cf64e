/*
 * Orders SeriesImageModel lists in two ways. As a Comparator, the ImageSortType fixed at
 * construction picks the key: instance number, slice location, SOP UID or study date-time,
 * ascending or descending. Ties fall back to series and instance number, then to series UID, SOP
 * UID and file path. The static MG methods first check the sort type, the list size and the first
 * element's Modality against Config. sortMgSections then splits the list into runs with no
 * repeated view position and sorts each run in place with compareMg. The viewport variant sorts
 * only slots that hold a model and moves empty slots to the end.
 */
package elbelor.mod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.Enums;
import elbelor.util.core.NumberUtil;
import elbelor.vm.IFinalViewport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesImageModelSort implements Comparator<SeriesImageModel> {
    /**
     * Rank used by the right_left sort: right views before left, Undefined last. A position
     * missing from this list gets indexOf -1 and so sorts before all listed ones.
     */
    private static final ArrayList<Enums.MGViewPosition> order_rightleft = new ArrayList<>(Arrays.asList(
            Enums.MGViewPosition.RCC,
            Enums.MGViewPosition.RMLO,
            Enums.MGViewPosition.RAP,
            Enums.MGViewPosition.LCC,
            Enums.MGViewPosition.LMLO,
            Enums.MGViewPosition.LAP,
            Enums.MGViewPosition.Undefined
    ));
    protected static Logger log = LoggerFactory.getLogger(SeriesImageModelSort.class);
    private final DicomEnums.ImageSortType sorttype;

    public SeriesImageModelSort(final DicomEnums.ImageSortType sorttype) {
        this.sorttype = sorttype;
    }

    /**
     * Maps a null model or a null view position to Undefined, so the position comparisons never
     * see null.
     */
    private static Enums.MGViewPosition mgPos(final SeriesImageModel si) {
        if (si == null)
            return Enums.MGViewPosition.Undefined;
        final Enums.MGViewPosition vp = si.getmgViewPosition();
        return (vp == null) ? Enums.MGViewPosition.Undefined : vp;
    }

    /**
     * Uses the enum's declaration order.
     */
    private static int compare_mg_viewposition(SeriesImageModel first, SeriesImageModel second) {
        return mgPos(first).compareTo(mgPos(second));
    }

    private static int compare_mg_viewposition_rightleft(SeriesImageModel first, SeriesImageModel second) {
        int order1 = order_rightleft.indexOf(mgPos(first));
        int order2 = order_rightleft.indexOf(mgPos(second));
        return Integer.compare(order1, order2);
    }

    /**
     * Series number first, then instance number, by int subtraction: series 3 against series 5
     * gives -2, so the first sorts earlier. Full ties go to the UID and path tie-break.
     */
    private static int compare_ins_asc(SeriesImageModel first, SeriesImageModel second) {
        if (first.getSeriesNumber() != second.getSeriesNumber())
            return first.getSeriesNumber() - second.getSeriesNumber();
        if (first.getInstanceNumber() != second.getInstanceNumber())
            return first.getInstanceNumber() - second.getInstanceNumber();

        // tie-break: 決定性を確保 (最後の手段: filePath)
        return compareUidTieBreak(first, second);
    }

    /**
     * Swaps the arguments at every step, including the tie-break, so the order is the exact
     * reverse of compare_ins_asc.
     */
    private static int compare_ins_des(SeriesImageModel first, SeriesImageModel second) {
        if (first.getSeriesNumber() != second.getSeriesNumber())
            return second.getSeriesNumber() - first.getSeriesNumber();
        if (first.getInstanceNumber() != second.getInstanceNumber())
            return second.getInstanceNumber() - first.getInstanceNumber();

        // tie-break: 決定性を確保 (最後の手段: filePath)
        return compareUidTieBreak(second, first);
    }

    /**
     * Compares series UID, then SOP UID, then file path, each case-insensitively with null read as
     * "". It returns 0 only when all three match.
     */
    private static int compareUidTieBreak(final SeriesImageModel first, final SeriesImageModel second) {
        int c = compareNullableStr(first.getSeriesInstanceUID(), second.getSeriesInstanceUID());
        if (c != 0)
            return c;
        c = compareNullableStr(first.getSopInstanceUID(), second.getSopInstanceUID());
        if (c != 0)
            return c;
        return compareNullableStr(first.getFilePath(), second.getFilePath());
    }

    /**
     * Treats null and "" as equal.
     */
    private static int compareNullableStr(String a, String b) {
        if (a == null)
            a = "";
        if (b == null)
            b = "";
        return a.compareToIgnoreCase(b);
    }


    /**
     * MGViewPositionを考慮してソートする
     *
     * @param sis       SeriesImageModel
     * @param sorttype  MGViewPositionを考慮する場合のソートタイプ
     */
    public static void sortSeriesImageModel_MGPosition(List<SeriesImageModel> sis, DicomEnums.MGSortType sorttype) {
        if (sorttype == DicomEnums.MGSortType.none) {
            log.trace("sortSeriesImageModel_MGPosition skip. MGSortType is none");
            return;
        }
        if (sis == null || sis.size() <= 1) {
            log.trace("sortSeriesImageModel_MGPosition skip. SeriesImageModel is empty");
            return;
        }
        // Only the first model's dataset and Modality are checked, and the whole list is sorted on
        // that basis.
        if (sis.getFirst().getDataSet() == null) {
            return;
        }
        String strModality = sis.getFirst().getDataSet().findValue("Modality", "");
        if (!Config.getInstance().dicom().isMgModality(strModality)) {
            log.trace("sortSeriesImageModel_MGPosition skip. modality is '{}'", strModality);
            return;
        }

        // Elements are already models, so the mapping is identity.
        sortMgSections(sis, sorttype, si -> si);
    }

    /**
     * {@link #sortSeriesImageModel_MGPosition} の ViewPort (IFinalViewport) 版。
     * mgViewPosition が重複しない隣接区間ごとに compareMg() で整列する。
     * siを持たない空スロットは末尾に移動
     *
     * @param ivps     対象
     * @param sorttype 並べ替え種別
     */
    public static void sortViewport_MGPosition(List<IFinalViewport> ivps, final DicomEnums.MGSortType sorttype) {
        if (sorttype == DicomEnums.MGSortType.none) {
            log.trace("sortViewport_MGPosition skip. MGSortType is none");
            return;
        }
        if (ivps == null || ivps.size() <= 1) {
            log.trace("sortViewport_MGPosition skip. viewport is empty");
            return;
        }
        // Only the first slot is checked; if it has no model or dataset, nothing is sorted, even
        // when later slots hold MG images.
        if (ivps.getFirst().getCurrentSi() == null || ivps.getFirst().getCurrentSi().getDataSet() == null) {
            return;
        }
        String strModality = ivps.getFirst().getCurrentSi().getDataSet().findValue("Modality", "");
        if (!Config.getInstance().dicom().isMgModality(strModality)) {
            log.trace("sortViewport_MGPosition skip. modality is '{}'", strModality);
            return;
        }
        // siを持つ実スロットのみ整列し、siを持たない空スロットは末尾に移動する
        List<IFinalViewport> withSi = new ArrayList<>();
        // Both partitions keep the original relative order; empty slots are never sorted among
        // themselves.
        List<IFinalViewport> empties = new ArrayList<>();
        for (IFinalViewport ivp : ivps) {
            if (ivp.getCurrentSi() != null)
                withSi.add(ivp);
            else
                empties.add(ivp);
        }
        sortMgSections(withSi, sorttype, IFinalViewport::getCurrentSi);

        // The caller's list is rewritten in place, so it must be mutable.
        ivps.clear();
        ivps.addAll(withSi);
        ivps.addAll(empties);
    }

    /**
     * 既出の値が出現した時、その直前までの区間を整列し、その位置から次の区間を開始する
     */
    static <T> void sortMgSections(
            List<T> list,
            final DicomEnums.MGSortType sorttype,
            Function<T, SeriesImageModel> siOf) {
        if (sorttype == DicomEnums.MGSortType.none || list == null || list.size() <= 1)
            return;

        // 整列比較器が毎回siOf(element)を評価しなくてもよいようにキャッシュ
        IdentityHashMap<T, SeriesImageModel> siCache = new IdentityHashMap<>();
        // Keyed by identity, so two equal but distinct elements keep separate entries, and siOf
        // runs once per element.
        for (T t : list)
            siCache.put(t, siOf.apply(t));

        Set<Enums.MGViewPosition> mgpositions = new HashSet<>();
        int start_idx = 0;
        int end_idx = 0;

        // Trace for RCC, LCC, RCC, LCC: at n=2 RCC repeats, so section 0..1 is sorted and a new
        // section starts at 2; after the loop, section 2..3 is sorted. A final section of one
        // element has start equal to end and is skipped.
        for (int n = 0; n < list.size(); n++) {
            Enums.MGViewPosition vp = mgPos(siCache.get(list.get(n)));

            if (mgpositions.contains(vp)) {
                // 既出の位置が現れたので、直前までの区間を整列
                sortMgSection(list, start_idx, end_idx, sorttype, siCache);
                // 整列したのでクリア
                mgpositions.clear();
                // The element that repeated a position opens the next section.
                start_idx = n;
                end_idx = n;
                mgpositions.add(vp);
            } else {
                // 未出の位置なので追加
                mgpositions.add(vp);
                end_idx = n;
            }
        }
        // 残り
        if (start_idx != end_idx)
            sortMgSection(list, start_idx, end_idx, sorttype, siCache);
    }

    private static <T> void sortMgSection(List<T> list, int start, int end,
                                          DicomEnums.MGSortType sorttype, IdentityHashMap<T, SeriesImageModel> siCache) {
        // end is inclusive, hence end + 1. The subList view writes the sorted order back into
        // list.
        list.subList(start, end + 1).sort((a, b) -> compareMg(siCache.get(a), siCache.get(b), sorttype));
    }

    /**
     * sortTypeにより比較する。右-左 or MGViewPositionの順
     */
    static int compareMg(final SeriesImageModel ma, final SeriesImageModel mb, final DicomEnums.MGSortType sorttype) {
        // Sort types other than right_left and mg_order return 0 and leave the order unchanged.
        int result = 0;
        if (sorttype == DicomEnums.MGSortType.right_left) {
            // 右から先、左は後
            result = compare_mg_viewposition_rightleft(ma, mb);
        } else if (sorttype == DicomEnums.MGSortType.mg_order) {
            result = compare_mg_viewposition(ma, mb);
        } else {
            return result;
        }

        if (result != 0)
            return result;

        // Reached only when the positions tie; a null model sorts after a non-null one, which is
        // the opposite of compare().
        if (ma == null || mb == null) {
            // 同じnullは等しい。+1と-1の判断順序には注意
            if (ma == null) {
                return (mb == null) ? 0 : 1;
            } else {
                return -1;
            }
        }
        return compare_ins_asc(ma, mb);
    }

    @Override
    public int compare(SeriesImageModel first, SeriesImageModel second) {
        // Null models sort first here.
        if (first == null && second == null)
            return 0;
        if (first == null)
            return -1;
        if (second == null)
            return 1;

        return switch (sorttype) {
            case instance_no_asc -> compare_ins_asc(first, second);
            case instance_no_des -> compare_ins_des(first, second);
            // When NumberUtil.doubleEquals reports the two locations equal within 0.001, instance
            // order decides: 10.0005 and 10.0 fall back to series and instance number.
            case slice_location_asc -> {
                final double sl0 = first.getSliceLocation();
                final double sl1 = second.getSliceLocation();
                if (NumberUtil.doubleEquals(sl0, sl1, 0.001)) {
                    yield compare_ins_asc(first, second);
                }
                if (sl0 > sl1) {
                    yield 1;
                } else if (sl0 < sl1) {
                    yield -1;
                }
                yield 0;
            }
            // Mirrors slice_location_asc with larger locations first; ties fall back to descending
            // instance order.
            case slice_location_des -> {
                final double sl0 = first.getSliceLocation();
                final double sl1 = second.getSliceLocation();
                if (NumberUtil.doubleEquals(sl0, sl1, 0.001)) {
                    yield compare_ins_des(first, second);
                }
                if (sl1 > sl0) {
                    yield 1;
                } else if (sl1 < sl0) {
                    yield -1;
                }
                yield 0;
            }
            // A null SOP UID sorts before any non-null one; two nulls are equal.
            case sop_instance_asc -> {
                String sop0 = first.getSopInstanceUID();
                String sop1 = second.getSopInstanceUID();

                if (sop0 == null || sop1 == null)
                    yield (sop0 == null) ? ((sop1 == null) ? 0 : -1) : 1;
                yield sop0.compareToIgnoreCase(sop1);
            }
            // Reversed, with null SOP UIDs after non-null ones.
            case sop_instance_des -> {
                String sop0 = first.getSopInstanceUID();
                String sop1 = second.getSopInstanceUID();

                if (sop0 == null || sop1 == null)
                    yield (sop1 == null) ? ((sop0 == null) ? 0 : -1) : 1;
                yield sop1.compareToIgnoreCase(sop0);
            }
            // Compares the joined date-time text case-insensitively as plain strings; equal text
            // falls back to instance order.
            case study_time_asc -> {
                if (first.getStudydatetime().equalsIgnoreCase(second.getStudydatetime()))
                    yield compare_ins_asc(first, second);
                yield (first.getStudydatetime().compareToIgnoreCase(second.getStudydatetime()));
            }
            // Same text compare with the operands swapped, and descending instance order on ties.
            case study_time_des -> {
                if (second.getStudydatetime().equalsIgnoreCase(first.getStudydatetime()))
                    yield compare_ins_des(first, second);
                yield (second.getStudydatetime().compareToIgnoreCase(first.getStudydatetime()));
            }
            // Any other sort type treats all models as equal.
            default -> 0;
        };
    }
}
