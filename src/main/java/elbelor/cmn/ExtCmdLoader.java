/*
 * Loads the dcmload class from an external jar through a dedicated URLClassLoader and calls its
 * static methods by reflection to decode DICOM files into BufferedImages. Each decoded image is
 * wrapped in a DicomImage together with its dataset and absolute file path. getInstance builds the
 * singleton, creates the class loader and runs the jar's initialize once, while close releases the
 * loader and clears every cached Method so the next getInstance starts over. The 6-argument
 * loadImgs and loadCenterFrame overloads are optional and used only when the jar declares them.
 * Every reflective call sets the thread's context class loader to the jar loader and restores the
 * previous one in finally.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads elbelor.ext.dcmload from an external jar through a private URLClassLoader and calls it by
 * reflection. Optional fast-path methods are used when the jar has them.
 */
public class ExtCmdLoader {
    protected final static Logger log = LoggerFactory.getLogger(ExtCmdLoader.class);

    /**
     * loadJarFiles probes these directories, relative to the working directory, in this order:
     * DEFAULT_PATH2, DEFAULT_PATH, DEFAULT_PATH_IDEA, then DEFAULT_PATH_IDEA2.
     */
    private static final String DEFAULT_PATH = "./lib/";
    private static final String DEFAULT_PATH2 = "../../lib/";
    private static final String DEFAULT_PATH_IDEA = "../libs/";
    private static final String DEFAULT_PATH_IDEA2 = "./libs/";

    /**
     * Each entry becomes one URL on jarLoader's class path, at the same index.
     */
    private static final String[] JAR_PATHS = {
            "elbelor_extcmd-0.0.0.1.jar"
    };

    /**
     * Static state shared by every instance. The fields are volatile so the unsynchronized first
     * check in ensureMethodCached sees complete writes.
     */
    private static volatile URLClassLoader jarLoader = null;
    private static ExtCmdLoader loader = null;
    /**
     * Written last in ensureMethodCached, so a non-null value means the Method fields are already
     * filled.
     */
    private static volatile Class<?> cachedDcmLoadClass = null;
    private static volatile Method cachedLoadImgsMethod = null;
    private static volatile Method cachedFastLoadImgsMethod = null;
    private static volatile Method cachedInitializeMethod = null;
    private static volatile Method cachedLoadCenterFrameMethod = null;

    /**
     * Order matters: loadJarFiles must create jarLoader before initalize resolves the class
     * through it. The boolean from initalize is ignored, so the instance is returned even when the
     * jar's initialize failed.
     */
    public static synchronized ExtCmdLoader getInstance() {
        if (loader == null) {
            loader = new ExtCmdLoader();
            loadJarFiles();     // jarLoader
            loader.initalize();
        }
        return loader;
    }

    /**
     * URLClassLoader 리소스 해제 및 캐시 정리.
     */
    public static synchronized void close() {
        if (jarLoader != null) {
            try {
                jarLoader.close();
            } catch (IOException e) {
                log.warn("[DICOM] URLClassLoader 닫기 실패: {}", e.getMessage(), e);
            }
            jarLoader = null;
        }
        // Clearing cachedDcmLoadClass forces ensureMethodCached to look up every method again
        // against the next loader.
        cachedDcmLoadClass = null;
        cachedLoadImgsMethod = null;
        cachedFastLoadImgsMethod = null;
        cachedInitializeMethod = null;
        cachedLoadCenterFrameMethod = null;
        loader = null;
    }

    /**
     * Only builds a loader when none exists, so repeated calls keep the first loader.
     */
    private static void loadJarFiles() {
        if (jarLoader == null) {
            URL[] urls = new URL[JAR_PATHS.length];
            for (int n = 0; n < JAR_PATHS.length; n++) {
                try {
                    File jarFile = new File(DEFAULT_PATH2 + JAR_PATHS[n]);
                    if (!jarFile.exists())
                        jarFile = new File(DEFAULT_PATH + JAR_PATHS[n]);
                    if (!jarFile.exists())
                        jarFile = new File(DEFAULT_PATH_IDEA + JAR_PATHS[n]);
                    if (!jarFile.exists())
                        jarFile = new File(DEFAULT_PATH_IDEA2 + JAR_PATHS[n]);
                    // If the jar is absent from all four locations, the last candidate's URL is
                    // still added and only a warning is logged; the failure appears later when
                    // ensureMethodCached cannot find the class.
                    if (!jarFile.exists())
                        log.warn("[Startup] JAR 파일 없음: {}", jarFile.getAbsolutePath());
                    urls[n] = jarFile.toURI().toURL();
                } catch (Exception e) {
                    log.error("[Startup] JAR 파일 로드 실패: {}", e.getMessage(), e);
                }
            }
            // The parent is the calling thread's context loader, so types shared with this code,
            // such as BufferedImage and List, resolve through the parent.
            jarLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
        }
    }

    /**
     * 메서드 캐시 초기화 (thread-safe, 한 번만 실행)
     */
    private static void ensureMethodCached() throws Exception {
        // Double-checked locking: the common path only reads a volatile field, and the lock is
        // taken only until the class is cached.
        if (cachedDcmLoadClass == null) {
            synchronized (ExtCmdLoader.class) {
                if (cachedDcmLoadClass == null) {
                    // Passing true runs dcmload's static initializers inside jarLoader. A missing
                    // initialize or 1-arg loadImgs throws NoSuchMethodException out of this
                    // method, leaving cachedDcmLoadClass null, so the next call retries the
                    // lookup.
                    Class<?> cls = Class.forName("elbelor.ext.dcmload", true, jarLoader);
                    cachedInitializeMethod = cls.getDeclaredMethod("initialize");
                    cachedLoadImgsMethod = cls.getDeclaredMethod("loadImgs", File.class);
                    // fast-path: 6개 인자 버전
                    try {
                        // Optional overload; if it is absent, cachedFastLoadImgsMethod stays null
                        // and loadImgs uses the 1-arg path.
                        cachedFastLoadImgsMethod = cls.getDeclaredMethod("loadImgs",
                                File.class, String.class, String.class, int.class, int.class, int.class);
                    } catch (NoSuchMethodException e) {
                        // 6개 인자 버전이 없으면 1-arg 경로로 폴백
                        log.info("[DICOM] dcmload fast-path 메서드 없음 — 기존 방식으로 폴백.");
                    }
                    // fast-path-2: loadCenterFrame
                    try {
                        // Optional as well; if it is absent, loadCenterFrame decodes every frame
                        // and picks the middle one.
                        cachedLoadCenterFrameMethod = cls.getDeclaredMethod("loadCenterFrame",
                                File.class, int.class, int.class, int.class);
                    } catch (NoSuchMethodException e) {
                        log.info("[DICOM] dcmload loadCenterFrame 메서드 없음 — loadImgs+중앙슬라이스 방식으로 폴백.");
                    }
                    cachedDcmLoadClass = cls;
                }
            }
        }
    }

    /**
     * Returns false for any failure, including a missing class or an exception thrown by the jar's
     * initialize. The context loader is swapped only for the duration of the invoke.
     */
    public Boolean initalize() {
        boolean bResultOK = true;
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ensureMethodCached();
            Thread.currentThread().setContextClassLoader(jarLoader);
            cachedInitializeMethod.invoke(null);
        } catch (Exception e) {
            log.error("[Startup] ExtCmd 초기화 오류: {}", e.getMessage(), e);
            bResultOK = false;
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        return bResultOK;
    }

    //-- load img
    @SuppressWarnings("unchecked")
    public List<DicomImage> loadImgs(File dcmf, DcmDataSet ds) {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ensureMethodCached();
            Thread.currentThread().setContextClassLoader(jarLoader);
            Object resultObj;
            // The fast path needs both a dataset and the 6-arg method. Tag defaults passed to
            // findValue apply when a tag is absent: 16 for BitsAllocated and 0 for Columns and
            // Rows.
            if (ds != null && cachedFastLoadImgsMethod != null) {
                // fast-path: ds 메타 추출 후 6개 인자 버전 호출
                String ts = ds.findValue("TransferSyntaxUID", "");
                String sop = ds.getSOPClassUID();
                int bitsAlloc = NumberUtil.safeCastInt(ds.findValue("BitsAllocated", "16"), 16);
                int cols = NumberUtil.safeCastInt(ds.findValue("Columns", "0"), 0);
                int rows = NumberUtil.safeCastInt(ds.findValue("Rows", "0"), 0);
                resultObj = cachedFastLoadImgsMethod.invoke(null, dcmf, ts, sop, bitsAlloc, cols, rows);
            } else {
                // fallback: 기존 1-arg 호출
                resultObj = cachedLoadImgsMethod.invoke(null, (Object) dcmf);
            }
            // A null result and an empty list both give null, so callers handle a single failure
            // value.
            if (resultObj == null)
                return null;
            // A result that is not a List fails here with ClassCastException, which the catch
            // below turns into null.
            List<BufferedImage> resultTemp = (List<BufferedImage>) resultObj;
            if (resultTemp.isEmpty())
                return null;
            // DImg list create
            if (ds == null) {
                DcmVtkLib dcmVtk = new DcmVtkLib();
                dcmVtk.setFile(dcmf);
                ds = dcmVtk.loadDataSet();
            }
            // Every frame of a multi-frame file shares the same dataset object and path.
            List<DicomImage> result = new ArrayList<>();
            for (BufferedImage bi : resultTemp ) {
                result.add(new DicomImage(bi, ds, dcmf.getAbsolutePath()));
            }
            return result;
        } catch (Exception e) {
            // Any reflective or decoding exception is logged with the file name and turned into
            // null.
            log.error("[DICOM] loadImgs 오류: {}", dcmf.getName(), e);
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * 중앙 슬라이스 1장만 리턴.
     * fast path 가 없거나 실패하면 loadImgs 결과의 중앙 1장만 리턴 (fallback).
     */
    public DicomImage loadCenterFrame(File dcmf, DcmDataSet ds) {
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            ensureMethodCached();
            Thread.currentThread().setContextClassLoader(jarLoader);
            // The fast path requires both the cached method and a dataset, because its size
            // arguments come from the dataset's tags.
            if (cachedLoadCenterFrameMethod != null && ds != null) {
                try {
                    int bitsAlloc = NumberUtil.safeCastInt(ds.findValue("BitsAllocated", "16"), 16);
                    int cols = NumberUtil.safeCastInt(ds.findValue("Columns", "0"), 0);
                    int rows = NumberUtil.safeCastInt(ds.findValue("Rows", "0"), 0);
                    Object resultObj = cachedLoadCenterFrameMethod.invoke(null, dcmf, bitsAlloc, cols, rows);
                    // Any result that is not a BufferedImage, including null, falls through to the
                    // fallback. Exceptions from this path are caught locally, so the fallback
                    // still runs.
                    if (resultObj instanceof BufferedImage) {
                        return new DicomImage((BufferedImage) resultObj, ds, dcmf.getAbsolutePath());
                    }
                    // null 리턴 → fallback loadImgs
                    log.debug("[loadCenterFrame] fast-path returned null — fallback to loadImgs: {}", dcmf.getName());
                } catch (Exception e) {
                    log.warn("[loadCenterFrame] fast-path 예외 — fallback 적용: {} / {}", dcmf.getName(), e.getMessage());
                }
            }
            // fallback: loadImgs 전체 → 중앙 1장만 리턴
            List<DicomImage> all = loadImgs(dcmf, ds);
            // The nested loadImgs saves jarLoader as its original and restores it, so the outer
            // finally still restores the caller's loader. A null or empty frame list gives null.
            if (all == null || all.isEmpty()) return null;
            // Picks index size/2: 5 frames give index 2, 4 frames give index 2 (the upper of the
            // two middle frames), and 1 frame gives index 0.
            int centerIdx = all.size() / 2;
            return all.get(centerIdx);
        } catch (Exception e) {
            log.error("[DICOM] loadCenterFrame 오류: {}", dcmf.getName(), e);
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }
}
