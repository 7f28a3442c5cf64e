package elbelor.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 단일 인스턴스(Single Instance) 실행 보장.
 *
 * <p><b>동작 원리</b>:
 * <ul>
 *   <li>{@code lockFileName}을 exclusive 잠금 + 유지하면 단일 인스턴스로 인식</li>
 *   <li>이미 다른 인스턴스가 실행 중이면 {@code detectFile}을 생성/삭제하여
 *       실행 중인 인스턴스의 WatchService가 삭제 이벤트를 받아
 *       callback을 실행 (예: 기존 창 앞으로 가져오기)</li>
 *   <li>JVM 종료 시 lockFile을 자동 정리 (shutdown hook)</li>
 * </ul>
 *
 * <p><b>한 번만 사용 가능</b>: 인스턴스당 {@link #isOnlyInstance} 한 번만 호출.
 * 재호출 시 {@link IllegalStateException} 발생.
 */
public final class SingleInstanceChecker {

  private static final Logger log = LoggerFactory.getLogger(SingleInstanceChecker.class);
  /** WatchService 폴링 주기 (ms) */
  private static final int POLL_INTERVAL_MS = 1000;

  private final File lockFile;
  private final File detectFile;
  private boolean hasBeenUsedAlready = false;
  private WatchService watchService = null;
  private RandomAccessFile randomAccessFileForLock = null;
  private FileLock fileLock = null;

  private SingleInstanceChecker(String lockFileName, String detectFileName) {
    this.lockFile = new File(lockFileName);
    this.detectFile = new File(detectFileName);
  }

  /**
   * 단일 인스턴스 체커를 생성한다.
   *
   * @param appName 애플리케이션 이름 (lock 파일 접두사로 사용).
   *        예: appName + "_SINGLE_INSTANCE_LOCKFILE" 등
   */
  public static SingleInstanceChecker create(String appName) {
    String lockFileName = appName + "_SINGLE_INSTANCE_LOCKFILE";
    String detectFileName = appName + "_EXTRA_INSTANCE_DETECTFILE";
    return new SingleInstanceChecker(lockFileName, detectFileName);
  }

  /** 명시적 파일명으로 생성 */
  public static SingleInstanceChecker createWithFileNames(String lockFileName, String detectFileName) {
    return new SingleInstanceChecker(lockFileName, detectFileName);
  }

  /**
   * 단일 인스턴스 여부를 판정하고, 다른 인스턴스 시도 시 callback을 설정한다.
   *
   * @param codeToRunIfOtherInstanceTriesToStart 다른 인스턴스가 실행될 시도가 있을 때 실행할 callback
   *        (보통 "창 앞으로 가져오기" runnable). null이면 callback 대기 안 함.
   * @param executeOnAWTEventDispatchThread callback을 EDT에서 실행할지.
   *        Swing UI를 건드릴 때는 true 권장.
   * @return 이 인스턴스가 유일한 인스턴스면 true, 이미 다른 인스턴스가 있으면 false
   * @throws IllegalStateException 두 번 이상 호출 시
   */
  public boolean isOnlyInstance(Runnable codeToRunIfOtherInstanceTriesToStart,
                                 boolean executeOnAWTEventDispatchThread) {
    // The checker is single-use, so the lock, watcher and hook are each set up at most once per
    // object.
    if (hasBeenUsedAlready) {
      throw new IllegalStateException("SingleInstanceChecker.isOnlyInstance()는 한 번만 호출할 수 있습니다.");
    }
    hasBeenUsedAlready = true;

    boolean isOnly = canLockFileBeCreatedAndLocked();

    if (codeToRunIfOtherInstanceTriesToStart != null) {
      if (isOnly) {
        installOtherInstanceLaunchAttemptWatcher(codeToRunIfOtherInstanceTriesToStart, executeOnAWTEventDispatchThread);
      } else {
        // Only the losing instance signals, and only when it was given a callback. A second
        // instance that passes null never notifies the first.
        createAndDeleteOtherInstanceWatcherTriggerFile();
      }
    }

    installShutdownHook();

    return isOnly;
  }

  // ============================================================
  //   내부 메서드
  // ============================================================

  /** 다른 인스턴스가 실행 중일 때, 실행 중인 인스턴스의 watcher를 트리거하는 빈 파일 생성/삭제 */
  private void createAndDeleteOtherInstanceWatcherTriggerFile() {
    try {
      // Opening with "rw" creates the file. The delete that follows is what the running instance
      // reacts to, because only ENTRY_DELETE is registered.
      RandomAccessFile stopRunningApp = new RandomAccessFile(detectFile, "rw");
      stopRunningApp.close();
      Files.deleteIfExists(detectFile.toPath());
    } catch (Exception e) {
      log.warn("다른 인스턴스 알림을 위한 감지 파일 생성/삭제 실패: {}", e.getMessage());
    }
  }

  /** lock 파일 생성 + exclusive 잠금 획득 시도 */
  private boolean canLockFileBeCreatedAndLocked() {
    try {
      randomAccessFileForLock = new RandomAccessFile(lockFile, "rw");
      // The exclusive lock lasts only while this channel stays open. That is why the
      // RandomAccessFile is kept in a field and closed only by the shutdown hook. tryLock returns
      // null when another process holds the lock.
      fileLock = randomAccessFileForLock.getChannel().tryLock();
      return fileLock != null;
    } catch (Exception e) {
      // Any failure to open or lock counts as "another instance is running". This includes an
      // unwritable folder and a lock already held inside this JVM.
      return false;
    }
  }

  /** 현재 앱 폴더에서 detectFile 삭제를 감시하는 WatchService 설치 */
  private void installOtherInstanceLaunchAttemptWatcher(Runnable codeToRunIfOtherInstanceTriesToStart,
                                                         boolean executeOnAWTEventDispatchThread) {
    try {
      this.watchService = FileSystems.getDefault().newWatchService();
    } catch (IOException e) {
      log.warn("WatchService 생성 실패: {}", e.getMessage());
      return;
    }

    // Both file names are relative, so they resolve against this same working directory. Instances
    // started from different working directories use different lock files and never see each
    // other.
    File appFolder = new File("").getAbsoluteFile();
    Path appFolderPath = appFolder.toPath();
    try {
      appFolderPath.register(watchService, StandardWatchEventKinds.ENTRY_DELETE);
    } catch (IOException e) {
      log.warn("디렉토리 감시 등록 실패: {}", e.getMessage());
      return;
    }

    Thread watcherThread = new Thread(
        () -> watchForDirectoryChanges(codeToRunIfOtherInstanceTriesToStart, executeOnAWTEventDispatchThread),
        "single-instance-watcher");
    // As a daemon, this thread never keeps the JVM alive.
    watcherThread.setDaemon(true);
    watcherThread.start();
  }

  /** 종료 시 lockFile과 watchService 정리 */
  private void installShutdownHook() {
    // A hook is still installed when the file opened but the lock failed, so the handle gets
    // closed.
    if (fileLock == null && randomAccessFileForLock == null && watchService == null) {
      return;
    }
    Thread shutdownHookThread = new Thread(() -> {
      try {
        if (fileLock != null) {
          fileLock.release();
        }
        if (randomAccessFileForLock != null) {
          randomAccessFileForLock.close();
        }
        // 잠금을 가진 인스턴스만 lock 파일을 삭제한다
        if (fileLock != null) {
          // A losing instance never deletes the file the winner holds locked.
          Files.deleteIfExists(lockFile.toPath());
        }
      } catch (Exception e) {
        // 종료 시점이라 로그 남겨도 의미 없을 수 있음
        log.trace("잠금 파일 정리 실패 (shutdown hook)", e);
      }
      if (watchService != null) {
        try {
          watchService.close();
        } catch (IOException e) {
          log.warn("WatchService 종료 실패: {}", e.getMessage());
        }
      }
    }, "single-instance-cleanup");
    Runtime.getRuntime().addShutdownHook(shutdownHookThread);
  }

  /** WatchService 폴링 루프 */
  private void watchForDirectoryChanges(Runnable codeToRunIfOtherInstanceTriesToStart,
                                         boolean executeOnAWTEventDispatchThread) {
    while (true) {
      // The thread sleeps a fixed interval and then polls without blocking, so a launch attempt is
      // handled up to about one second late.
      LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(POLL_INTERVAL_MS));
      if (Thread.interrupted()) {
        // Thread.interrupted() cleared the flag, so it is set again before exiting.
        Thread.currentThread().interrupt();
        return;
      }
      WatchKey wk;
      try {
        wk = watchService.poll();
      } catch (ClosedWatchServiceException e) {
        // Thrown once the shutdown hook closes the service. This is the loop's normal exit.
        return;
      }
      if (wk == null || !wk.isValid()) {
        continue;
      }
      for (WatchEvent<?> we : wk.pollEvents()) {
        WatchEvent.Kind<?> kind = we.kind();
        if (kind == StandardWatchEventKinds.OVERFLOW) {
          log.warn("디렉토리 변경 이벤트 오버플로우 발생");
          continue;
        }
        @SuppressWarnings("unchecked")
        WatchEvent<Path> watchEvent = (WatchEvent<Path>) we;
        if (watchEvent.context() == null) {
          continue;
        }
        File file = watchEvent.context().toFile();
        // The event context is a name relative to the watched folder. It matches only when
        // detectFile was given as a bare file name.
        if (!file.equals(detectFile)) {
          // 관련 없는 파일
          log.debug("관련 없는 파일 삭제 감지: {}", file);
          continue;
        }
        // 다른 인스턴스가 감지 파일을 건드림 → callback 실행
        if (executeOnAWTEventDispatchThread && !SwingUtilities.isEventDispatchThread()) {
          SwingUtilities.invokeLater(codeToRunIfOtherInstanceTriesToStart);
        } else {
          codeToRunIfOtherInstanceTriesToStart.run();
        }
        // for 루프 탈출하지만 watcher는 계속 유지
        break;
      }
      // The key stops queuing events until it is reset.
      wk.reset();
    }
  }
}
