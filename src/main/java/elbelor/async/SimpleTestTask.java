package elbelor.async;

/**
 * 테스트용 간단한 MViewAsyncTask 구현 예제
 * 
 * 이 클래스는 비동기 작업 처리 프레임워크 사용법을 보여줍니다.
 * - Task 상속 및 doWork() 메서드 구현
 * - 진행률 업데이트 (updateProgress)
 * - 메시지 업데이트 (updateMessage)
 * - 취소 처리 (isCancelled())
 */
public class SimpleTestTask extends MViewAsyncTask<Integer> {
    private final int maxCount;

    public SimpleTestTask(int maxCount) {
        this.maxCount = maxCount;
        setTaskName("SimpleTestTask-" + maxCount);
    }

    @Override
    protected Integer doWork() throws Exception {
        log.debug("SimpleTestTask 시작: maxCount={}", maxCount);
        int sum = 0;

        for (int i = 0; i < maxCount; i++) {
            if (isCancelled()) {
                log.debug("작업 취소됨 at i={}", i);
                break;
            }

            sum += i;

            // 진행률 업데이트
            updateProgress(i + 1, maxCount);
            updateMessage(String.format("처리 중: %d/%d", i + 1, maxCount));

            Thread.sleep(100); // 시뮬레이션용 딜레이
        }

        updateMessage("완료");
        log.debug("SimpleTestTask 완료: sum={}", sum);
        return sum;
    }
}
