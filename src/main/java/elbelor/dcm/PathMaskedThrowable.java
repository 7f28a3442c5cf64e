package elbelor.dcm;

/**
 * 예외 체인에서 메시지를 빼고 원래 클래스 이름과 스택만 남긴 대체물. 메시지에 담길 수 있는
 * 호스트 파일 경로 등이 트레이스에 실리지 않게 한다. 원인 체인도 같은 방식으로 복제하되
 * {@link #MAX_CAUSE_DEPTH} 단계까지만 따라간다.
 */
public final class PathMaskedThrowable extends Throwable {

    private static final int MAX_CAUSE_DEPTH = 10;

    private PathMaskedThrowable(String originalClassName, Throwable maskedCause) {
        // Suppression is disabled and the stack stays writable, so the original frames can be
        // copied onto the copy.
        super(originalClassName + " (메시지 생략)", maskedCause, false, true);
    }

    /**
     * {@code e} 와 그 원인 체인을 메시지 없는 복제본으로 바꿔 돌려준다. {@code e} 가 null 이면 null.
     */
    public static Throwable of(Throwable e) {
        return of(e, 0);
    }

    private static Throwable of(Throwable e, int depth) {
        if (e == null) {
            return null;
        }

        Throwable cause = e.getCause();
        // The check against e stops a self-referencing cause. The depth cap drops causes beyond 10
        // levels and also ends longer cycles.
        Throwable maskedCause = (cause != null && cause != e && depth < MAX_CAUSE_DEPTH)
            ? of(cause, depth + 1) : null;

        PathMaskedThrowable copy = new PathMaskedThrowable(e.getClass().getName(), maskedCause);

        // The copy takes the original's frames, so the trace points at where the original was
        // thrown, not at this factory.
        copy.setStackTrace(e.getStackTrace());
        
        return copy;
    }
    
}
