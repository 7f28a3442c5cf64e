package elbelor.cmn;

import java.util.Comparator;

import elbelor.mod.SeriesImageModelSort;
import elbelor.vm.IFinalViewport;

/**
 * 뷰포트 정렬 Comparator
 * <p>
 * IFinalViewport 목록을 지정된 정렬 타입에 따라
 * 각 뷰포트의 현재 SeriesImageModel 기준으로 정렬합니다.
 * <p>
 * 실제 정렬 로직은 {@link SeriesImageModelSort}에 위임합니다.
 * null 안전한 비교 순서(둘 다 null → 0, 한쪽 null → null인 쪽이 앞)를
 * 보장합니다.
 *
 * @see SeriesImageModelSort
 */
public class ViewportSort implements Comparator<IFinalViewport> {
	
	private final DicomEnums.ImageSortType sorttype;
	
	/**
	 * 정렬 타입을 지정해 ViewportSort를 생성합니다.
	 *
	 * @param sorttype 정렬 기준 타입
	 */
	public ViewportSort(DicomEnums.ImageSortType sorttype) {
		this.sorttype = sorttype;
	}

	/**
	 * 두 뷰포트를 비교하여 정렬 순서를 결정합니다.
	 * <p>
	 * null 안전 처리: 둘 다 null이면 0, 한쪽만 null이면 null인 쪽이 앞으로 옵니다.
	 * 둘 다 non-null이면 {@link SeriesImageModelSort}에 위임하여 현재 SeriesImageModel을
	 * 비교합니다.
	 *
	 * @param viewport1 첫 번째 비교 대상 뷰포트
	 * @param viewport2 두 번째 비교 대상 뷰포트
	 * @return 비교 결과 (음수: viewport1이 앞, 0: 동점, 양수: viewport2가 앞)
	 */
	@Override
	public int compare(IFinalViewport viewport1, IFinalViewport viewport2) {
		if (viewport1 == null && viewport2 == null)
			return 0;
		
		// A null viewport sorts before any non-null one.
		if (viewport1 == null)
			return -1;
		
		if (viewport2 == null)
			return 1;

		// Each comparison builds a fresh sorter with the same sort type. getCurrentSi results are
		// passed as they are, so any null handling for them is up to SeriesImageModelSort.
		SeriesImageModelSort siSort = new SeriesImageModelSort(this.sorttype);
		
		return siSort.compare(viewport1.getCurrentSi(), viewport2.getCurrentSi());
	}
}
