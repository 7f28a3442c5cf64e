package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 특정 시간 구간의 시작과 끝을 설정하고, 경과시간을 리포팅 하는 로그생성용.
 */
public class TimeSpan implements AutoCloseable {
    /** 로거 */
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    
    /** 시간 이름 */
    private String title;
    
    /** 시간 시작시간 */
    private long tsbeg = 0;
    
    /** 직전 경과 보고시간 */
    private long tsterm = 0;
    
    /**
     * 설정된 시간을 시작한다.
     * @param title 시간 이름
     * @return 생성된 시간 span객체
     */
    public static TimeSpan start(String title) {
        return new TimeSpan(title);
    }
    
    /**
     * 생성자 - 시작하지는 않는다.
     */
    public TimeSpan() {
    }
    
    /**
     * 생성자 - 즉시 시작한다.
     * @param title 시간 이름
     */
    public TimeSpan(String title) {
        beg(title);
    }

    /**
     * 시작.
     * @param t 이름
     */
    public void beg(String t) {
        // A running span is restarted rather than rejected. Only a warning is logged.
        if (isTiming()) {
            log.warn("[elapsed] Previous timing '{}' was not ended properly. Overwriting.", title);
        }
        
        tsbeg = System.currentTimeMillis();
        tsterm = tsbeg;
        
        title = t;
        
        String s = String.format("[elapsed start] %s start.", title);
        log.trace(s);
    }

    /**
     * 타이밍을 진행중인지 검사한다.
     * @return 진행중 여부.
     */
    public boolean isTiming() {
        return tsbeg>0;
    }

    /**
     * 현재시간을 알린다.
     * @param comment 코멘트 텍스트.
     */
    public void elapsed(String comment) {
        // 이전시간 대비 현재시간
        double telps = (System.currentTimeMillis()-tsterm)/1000.0;
        // The next elapsed call measures from this point.
        tsterm = System.currentTimeMillis();
        
        // 시구간 총시간
        double telps2 = (System.currentTimeMillis()-tsbeg)/1000.0;
        
        String s = String.format("[elapsed] %s (%s) %.02f sec. (%.02f sec.)", title, comment, telps, telps2);
        log.trace(s);
    }
    
    /**
     * 시간설정을 닫는다.
     * @return 총 경과시간을 출력해준다.
     */
    public String end() {
        double telps = (System.currentTimeMillis()-tsbeg)/1000.0;
        String s = String.format("[elapsed end] %s end. total elapsed time = %.02f sec.", title, telps);
        log.trace(s);
        // Zero marks the span as not timing, so a later close does not log the end again.
        tsbeg = 0;
        tsterm = 0;
        return s;
    }

    /**
     * 현재 시간구간작업이 살아있으면,
     * 시간작업을 종료시킨다.
     */
    @Override public void close() {
        // An explicit end followed by try-with-resources close logs only once.
        if (isTiming())
            end();
    }
}
