/*
 * Sums 0 through maxCount minus 1 in 100 ms steps, reporting progress each step and stopping early
 * once cancelled.
 */
package elbelor.mview.async;

/**
 * 테스트용 간단한 작업
 * AsyncTaskManager 기능 검증용
 */
public class SimpleTestTask extends MViewAsyncTask<Integer> {

    private final int maxCount;

    public SimpleTestTask(int maxCount) {
        this.maxCount = maxCount;
        this.setTaskName("SimpleTestTask-" + maxCount);
    }

    @Override
    protected Integer doWork() throws Exception {
        log.info("SimpleTestTask 시작: maxCount={}", maxCount);

        // For maxCount 4 the sum is 0+1+2+3 = 6; a maxCount of 0 or less skips the loop and
        // returns 0.
        int sum = 0;
        for (int i = 0; i < maxCount; i++) {
            // 취소 확인
            if (isCancelled()) {
                log.info("작업 취소됨 at i={}", i);
                // Breaking instead of throwing keeps the partial sum as the result and still sets
                // the final message.
                break;
            }

            sum += i;

            // 진행률 업데이트
            updateProgress(i + 1, maxCount);
            updateMessage(String.format("처리 중: %d/%d", i + 1, maxCount));

            // 시뮬레이션: 작업 시간 소요
            Thread.sleep(100);
        }

        updateMessage("완료");
        log.info("SimpleTestTask 완료: sum={}", sum);

        return sum;
    }
}
