package elbelor.etc;

import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 아이템 목록을 타일(열x행) 단위 페이지로 나누어 현재 위치를 관리하는 유틸리티 클래스입니다.
 */
public class TilePaging {
    private final boolean logEnabled = false;
    
    /** 로거 */
    protected Logger log = LoggerFactory.getLogger(this.getClass());


    /** 타일 열개수 */
    private int tileWidth = 1;
    
    /** 타일 행개수 */
    private int tileHeight = 1;
    
    /** 현재채워진 Item의 Index */
    private int currentItemIndex = 0;
    
    /** Item 개수 */
    private int itemCount = 0;

    /** 기본설정값 1x1Item생성 */
    public TilePaging() {
    }
    
    /**
     * 생성자를 설정한다.
     * @param w 열개수
     * @param h 행개수
     */
    public TilePaging(int w, int h) {
        this.tileWidth = w;
        this.tileHeight = h;
    }
    
    /**
     * 타일 열개수
     * @return 타일 열개수
     */
    public int getTileWidth() {
        return tileWidth;
    }

    /**
     * 타일 행개수
     * @return 타일 행개수
     */
    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * 페이지당 타일 수량 (0이면 1)
     * @return 페이지당 타일 수량
     */
    public int getTileCount() {
        // A zero product is treated as one tile so the modulo and divisions below never divide by
        // zero. For example, 3x2 gives 6 and 0x5 gives 1.
        return (tileWidth*tileHeight)==0 ? 1 : (tileWidth*tileHeight);
    }

    /**
     * 현재타일Index
     * @return 현재타일Index
     */
    public int getCurrentTile() {
        return currentItemIndex % getTileCount();
    }

    /**
     * 현재스크롤
     * @return 현재스크롤
     */
    public int getScrollCur() {
        // Floor division by the column count, with zero columns treated as one. For example,
        // index 5 with 4 columns gives 5/4 = 1.
        return currentItemIndex/Math.max(1, tileWidth);
    }

    /**
     * 스크롤 수량.
     * @return 스크롤 수량.
     */
    public int getScrollCnt() {
        // Number of rows needed for all items. For example, 10 items in 4 columns gives 3.
        return (itemCount+Math.max(1, tileWidth)-1)/Math.max(1, tileWidth);
    }

    /**
     * 현재ItemIndex
     * @return 현재ItemIndex
     */
    public int getCurrentItemIndex() {
        return currentItemIndex;
    }

    /**
     * 현재Item설정
     * @param n 현재Item설정
     */
    public void setItemCur(int n) {
        this.currentItemIndex = n;
        _bound();
    }

    /**
     * 아이템개수
     * @return 아이템개수
     */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * 현재페이지의 ItemIndex범위Start
     * @return 현재페이지의 ItemIndex범위Start
     */
    public int getItemBeginIndex() {
        // For example, page 2 with 6 tiles per page starts at index 6.
        return (getCurrentPage()-1)*getTileCount();
    }

    /**
     * 현재페이지
     * @return 현재페이지
     */
    public int getCurrentPage() {
        // This getter clamps the stored index as a side effect, so reading the page can change
        // currentItemIndex.
        _bound();
        return currentItemIndex/getTileCount() + 1;
    }

    /**
     * 전체페이지수
     * @return 전체페이지수
     */
    public int getPageCount() {
        // Always at least one page, even with no items. For example, 13 items with 6 tiles per
        // page gives 12/6+1 = 3.
        return Math.max(1, ((itemCount-1)/getTileCount()+1));
    }
    
    /**
     * 마지막페이지인지 여부
     * @return 마지막페이지인지 여부
     */
    public boolean isLastPage() {
        return getCurrentPage()==getPageCount();
    }

    /**
     * 현재 페이지의 Item 개수
     * @return 이번페이지의 Item개수
     */
    public int getPageHasItemCnt() {
        if (isLastPage()) {
            // 마지막 페이지가 꽉 찬 경우 나머지는 0이므로 한 페이지 분량을 돌려준다.
            int rest = itemCount % getTileCount();
            return rest == 0 && itemCount > 0 ? getTileCount() : rest;
        }
        else {
            return getTileCount();
        }
    }

    /**
     * 현재페이지의 타일Index를 설정한다.
     * @param n 타일Index(0부터시작)
     */
    public void setTileCurInPage(int n) {
        // n is not checked against the page size. Only the whole-list clamp applies, so a large n
        // moves into later pages.
        currentItemIndex = getItemBeginIndex() + n;
        _bound();
    }
    
    /**
     * 타일 배치를 설정한다.
     * @param w 열개수
     * @param h 행개수
     */
    public void setTile(int w, int h) {
        // The current index is kept and not re-clamped when the layout changes.
        this.tileWidth = w;
        this.tileHeight = h;
    }
    
    /**
     * 총검색건수를 설정한다.
     * @param n 설정값
     * @param cur 현재indexItem (음수이면 유지)
     */
    public void setItemCnt(int n, int cur) {
        itemCount = n;
        if (cur>=0) {
            currentItemIndex = cur;
        }
        _bound();
    }
    
    /**
     * 현재Item다음1개
     */
    public void incItemCur() {
        currentItemIndex++;
        _bound();
    }

    /**
     * 현재Item이전1개
     */
    public void decItemCur() {
        currentItemIndex--;
        _bound();
    }
    
    /** 한줄아래(col수만큼) */
    public void dn() {
        int inc = Math.max(1, tileWidth);
        currentItemIndex += inc;
        _bound();
    }

    /** 한줄위로(col수만큼) */
    public void up() {
        int inc = Math.max(1, tileWidth);
        currentItemIndex -= inc;
        _bound();
    }
    
    /** 다음페이지 */
    public void pgDn() {
        int inc = Math.max(1, getTileCount());
        currentItemIndex += inc;
        _bound();
    }

    /** 이전페이지 */
    public void pgUp() {
        int inc = Math.max(1, getTileCount());
        currentItemIndex -= inc;
        _bound();
    }

    /** item의첫번째Item으로이동 */
    public void home() {
        // Unlike the other moves, home does not call _bound.
        currentItemIndex = 0;
    }

    /** item의마지막Item으로이동 */
    public void end() {
        // With no items this sets the index to -1 until a later call clamps it.
        currentItemIndex = getItemCount()-1;
    }

    /**
     * item의ItemIndex값이범위를벗어나지않게한다.
     */
    private void _bound() {
    	// Clamps to 0..itemCount-1. With no items, the min gives -1 and the max lifts it to 0.
    	currentItemIndex = Math.max(0, Math.min(currentItemIndex, itemCount-1));
    }
    
    /**
     * getCurrentPage clamps the index, so printing this object can change its state.
     */
    @Override public String toString() {
        StringJoiner sj = new StringJoiner(", ");
        
        sj.add("Layout: " + tileWidth + "x" + tileHeight);
        sj.add("Item: " + currentItemIndex + "/" + itemCount);
        sj.add("Tile: " + getCurrentTile() + "/" + getTileCount());
        sj.add("Scroll: " + getScrollCur() + "/" + getScrollCnt());
        sj.add("Page: " + getCurrentPage() + "/" + getPageCount());
        sj.add("isLastPage:" + (isLastPage() ? "Y" : "N"));
        
        return sj.toString();
    }
}
