package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.util.Objects;

import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;

/**
 * Pairs a rendered frame with its DICOM dataset and source path. backupImage keeps a pixel copy
 * taken before the first edit, so restore can return to it.
 */
public class DicomImage {
    private DcmDataSet dataSet = null;
    private BufferedImage bufferedImage = null;
    private BufferedImage backupImage = null;
    private String filepath = "";

    public DicomImage(BufferedImage bi, DcmDataSet ds, String path) {
        setBufferedImage(bi);
        setDataSet(ds);
        setFilePath(path);
    }

    /**
     * Creates a detached copy of the given {@link DicomImage} by
     * copying only lightweight references (BufferedImage, DataSet, filePath).
     * <p>
     * This method simply creates a new instance sharing references
     * with the original object, without performing a deep copy.
     * </p>
     * <pre>
     * cpyImage = DicomImage.detachedCopy(image);
     * </pre>
     *
     * @param src the original DicomImage to copy
     * @return a new DicomImage instance with copied references,
     *         or {@code null} if {@code src} is {@code null}
     */
    public static DicomImage detachedCopy(DicomImage src) {
        // backupImage is not carried over, and the pixels are shared: close() on either instance
        // flushes the image the other still holds.
        if (src == null)
            return null;
        // 참조만 복사하여 새 DicomImage 객체 생성
        return new DicomImage(
                src.getBufferedImage(), // 이미지 참조 (얕은 복사)
                src.getDataSet(),       // DataSet 참조 (얕은 복사)
                src.getFilePath()       // 파일 경로 복사
        );
    }

    public DcmDataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DcmDataSet ds) {
        dataSet = ds;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(BufferedImage bi) {
        bufferedImage = bi;
    }

    public String getFilePath() {
        return filepath;
    }

    public void setFilePath(String path) {
        if (path == null) {
            filepath = "";
        } else {
            filepath = path;
        }
    }

    public BufferedImage getBackupImage() {
        return backupImage;
    }

    public void setBackupImage(BufferedImage backupImage) {
        this.backupImage = backupImage;
    }

    /**
     * Two invalid images are equal. Two valid ones that both have a dataset are equal exactly when
     * their SOPInstanceUIDs match.
     */
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof DicomImage other) {
            if (!isValid() && !other.isValid())
                return true;                                    // 둘다 invalid
            if (isValid() && !other.isValid())
                return false;                                   // 하나만 valid
            if (!isValid() && other.isValid())
                return false;                                   // 나머지 하나만 valid
            else {                                              // isValid() == true && other.isValid() == true
                if (dataSet != null && other.getDataSet() != null) {
                    return getSopInstUid().equals(other.getSopInstUid());   // 모두 DICOM 이미지인 경우 : SOPInstanceUID 비교로 동일성 확인.
                }
                else if (bufferedImage != null && other.getBufferedImage() != null) {
                    int h1 = bufferedImage.hashCode();
                    int h2 = other.getBufferedImage().hashCode();
                    if (h1 != h2)
                        return false;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the SOPInstanceUID, so all invalid images hash alike, matching equals
        // treating them as equal.
        return Objects.hash(getSopInstUid());
    }

    public boolean isValid() {
        if (bufferedImage == null) return false;
        if (bufferedImage.getWidth() == 0 || bufferedImage.getHeight() == 0) return false;
        return true;
    }

    /**
     * Copies the raster so later edits leave the backup alone. Refuses when a backup exists, so
     * repeated edits keep the very first pixels.
     */
    public boolean backup() {
        if (isValid() == false) return false;
        if (getBackupImage() != null) return false;
        ColorModel cm = getBufferedImage().getColorModel();
        boolean bAlpha = cm.isAlphaPremultiplied();
        WritableRaster raster = getBufferedImage().copyData(null);
        setBackupImage( new BufferedImage(cm, raster, bAlpha, null) );
        return true;
    }

    /**
     * With no backup, it snapshots the current image and returns false, so a later call has
     * something to return to.
     */
    public boolean restore() {
        if (getBackupImage() == null) {
            backup();
            return false;
        }
        setBufferedImage( getBackupImage() );
        setBackupImage( null );
        return true;
    }

    /**
     * Works from the backup, not the current image. Inverting twice does not return to the
     * original, and invert then histoEqual gives an equalised original.
     */
    public void invert() {
        backup();
        setBufferedImage( ImgProc.invert(getBackupImage()) );
    }

    public void histoEqual() {
        backup();
        setBufferedImage( ImgProc.histogramEqualization(getBackupImage()) );
    }

    /**
     * Empty when there is no valid image, even if a dataset is present.
     */
    public String getSopInstUid() {
        if (!isValid())
            return "";
        if (getDataSet() == null)
            return "";
        return getDataSet().findValue("SOPInstanceUID", "");
    }

    public void close() {
        if (bufferedImage != null) {
            bufferedImage.flush();
            bufferedImage = null;
        }
        if (backupImage != null) {
            backupImage.flush();
            backupImage = null;
        }
        dataSet = null;
        filepath = "";
    }
}
