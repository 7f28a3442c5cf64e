package elbelor.dcm;

import com.google.gson.JsonObject;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.ExtCmdLoader;
import elbelor.cmn.exception.DicomProcessingException;
import elbelor.etc.Pair;
import elbelor.etc.ProgressListener;
import elbelor.etc.TimeSpan;
import elbelor.img.ImgProc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.UserModel;
import elbelor.net.APIResult;
import elbelor.net.EssentialLOG;
import elbelor.net.HttpPostMessenger;
import elbelor.rpt.PreviewPDFModel;
import elbelor.util.core.VideoUtil;
import elbelor.vtk.Vtk3DUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.VR;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkNativeLibrary;

/**
 * The Class DcmVtkLib.
 */
public class DcmVtkLib {

	/** The log. */
	protected static Logger log = LoggerFactory.getLogger(DcmVtkLib.class);

	/** The dcmf. */
	private File dcmf = null;

	/** The fvalid. */
	private boolean fvalid = false;

	/** The errmsg. */
	private String errmsg = "none";

	/** The path external. */
	private String pathExternal = "";

	/**
	 * Instantiates a new dcm vtk lib.
	 */
	public DcmVtkLib() {
	}

	/**
	 * Instantiates a new dcm vtk lib.
	 *
	 * @param f the f
	 */
	public DcmVtkLib(File f) {
		dcmf = f;
		// isDcmFile only ever sets fvalid to true, so this assignment is what records a failure.
		fvalid = isDcmFile();
	}

	/**
	 * Loads the GDCM and VTK native libraries.
	 */
	public static void vtkgdcmLibInit() {

		// ── 1단계: GDCM 네이티브 의존 라이브러리 로드 ──
		System.loadLibrary("gdcmcharls");
		System.loadLibrary("gdcmCommon");
		System.loadLibrary("gdcmexpat");
		System.loadLibrary("gdcmzlib");
		System.loadLibrary("gdcmDSED");
		System.loadLibrary("gdcmIOD");
		System.loadLibrary("gdcmDICT");
		System.loadLibrary("gdcmgetopt");
		System.loadLibrary("gdcmjpeg8");
		System.loadLibrary("gdcmjpeg12");
		System.loadLibrary("gdcmjpeg16");
		System.loadLibrary("socketxx");
		System.loadLibrary("gdcmopenjpeg");
		System.loadLibrary("gdcmMSFF");
		System.loadLibrary("gdcmMEXD");
		System.loadLibrary("gdcmjni");

		// ── 2단계: VTK 네이티브 라이브러리 로드 ──
		if(!vtkNativeLibrary.LoadAllNativeLibraries()) {
			for(vtkNativeLibrary lib : vtkNativeLibrary.values()) {
				if(!lib.IsLoaded()) {
					System.out.println(lib.GetLibraryName() + " not loaded");
					log.trace("[VTK] 라이브러리 로드 실패: {}", lib.GetLibraryName());
				}
			}
		}
		vtkNativeLibrary.DisableOutputWindow(null);
		System.loadLibrary("vtkgdcm");
		System.loadLibrary("vtkgdcmJava");
	}

	/**
	 * Adds the library path.
	 *
	 * @param pathToAdd the path to add
	 * @throws Exception the exception
	 */
	public static void addLibraryPath(String pathToAdd) throws Exception {
	    // This reaches the private usr_paths field by reflection. If the running JDK has no such
	    // field or refuses access, the exception propagates to the caller.
	    final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
	    usrPathsField.setAccessible(true);

	    //get array of paths
	    final String[] paths = (String[])usrPathsField.get(null);

	    //check if the path to add is already present
	    for(String path : paths) {
	    	log.trace("[VTK] 라이브러리 경로: {}", path);
	        // An exact string match returns early, so adding the same path twice leaves the array
	        // unchanged.
	        if(path.equals(pathToAdd)) {
	            return;
	        }
	    }

	    //add the new path
	    final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
	    newPaths[newPaths.length-1] = pathToAdd;
	    usrPathsField.set(null, newPaths);
	}

	/**
	 * Converts a palette color image to a 24-bit RGB image.
	 *
	 * @param src the source image
	 * @return the RGB image, or the source itself if it has no palette color model
	 */
	private static BufferedImage convertPaletteToRGB(BufferedImage src) {
		ColorModel pcm = src.getColorModel();
		// A non-palette image is returned as is, with no copy.
		if(!(pcm instanceof PaletteColorModel)) {
			return src;
		}
		int width = src.getWidth();
		int height = src.getHeight();
		ColorModel cmodel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 },
				false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		SampleModel sampleModel = cmodel.createCompatibleSampleModel(width, height);
		DataBuffer dataBuffer = sampleModel.createDataBuffer();
		WritableRaster rasterDst = Raster.createWritableRaster(sampleModel, dataBuffer, null);
		BufferedImage dst = new BufferedImage(cmodel, rasterDst, false, null);
		WritableRaster raster = src.getRaster();
		for(int i = 0; i < height; i++) {
			for(int j = 0; j < width; j++) {
				// Each palette index is expanded to three 8-bit colour bytes in the new sRGB
				// raster, row by row.
				byte[] b = ImgProc.convertPixel_ColorModelTo3BytesColor(pcm, raster.getDataElements(j, i, null));
				rasterDst.setDataElements(j, i, b);
			}
		}
		return dst;
	}

	/**
	 * Save dcm with bi.
	 *
	 * @param biImgSource  the bi img source
	 * @param dcmHeaderSource  the dcm header source
	 * @param dcmOutput the dcm output
	 */
	public static void saveDcmWithBi(BufferedImage biImgSource, File dcmHeaderSource, File dcmOutput) {
		try {
	        // Rows, Columns, Pixel Data and the attributes that describe 8-bit gray native pixels
	        // change. All other attributes and the file meta come from the header file.
	        BufferedImage bi = ImgProc.convert(biImgSource, BufferedImage.TYPE_BYTE_GRAY);
	        DataBufferByte buff = (DataBufferByte) bi.getData().getDataBuffer();
	        byte[] data = buff.getData();

	        Attributes meta;
	        Attributes attribs;
	        try (DicomInputStream dis = new DicomInputStream(dcmHeaderSource)) {
	            meta = dis.readFileMetaInformation();
	            attribs = dis.readDataset();
	        }

	        //=============================================================================
	        //               ATTRIBUTE UPDATE - 8-bit gray
	        //=============================================================================
			attribs.setInt(0x00280010, VR.US, new int[] { bi.getHeight() });
			attribs.setInt(0x00280011, VR.US, new int[] { bi.getWidth() });
			attribs.setBytes(org.dcm4che3.data.Tag.PixelData, VR.OW, data);
			attribs.setInt(0x00280002, VR.US, 1);
			attribs.setInt(0x00280100, VR.US, 8);
			attribs.setInt(0x00280101, VR.US, 8);
			attribs.setInt(0x00280102, VR.US, 7);
			attribs.setString(0x00280004, VR.CS, "MONOCHROME2");
			meta.setString(0x00020010, VR.UI, "1.2.840.10008.1.2.1"); // Explicit VR Little Endian: the pixels are native

			try (DicomOutputStream dcmo = new DicomOutputStream(dcmOutput)) {
				dcmo.writeFileMetaInformation(meta);
				// copy from IN to OUT, with mods
				attribs.writeTo(dcmo);
			}
		}
		catch(IOException e) {
			log.error("[DICOM] 파일 저장 I/O 오류: header={}, output={} - {}", dcmHeaderSource, dcmOutput, e.getMessage(), e);
			// DicomProcessingException is not declared, so it is unchecked and reaches the caller.
			throw new DicomProcessingException("Failed to save DICOM file: " + dcmOutput, e);
		}
		catch(IllegalArgumentException e) {
			log.error("[DICOM] 잘못된 데이터 구조 (저장): {} - {}", dcmOutput, e.getMessage(), e);
			throw new DicomProcessingException("Invalid DICOM data: " + e.getMessage(), e);
		}
	}

	/**
	 * Save dcm with data set.
	 *
	 * @param seriesImgModel  the series img model
	 * @param headerSource  the dcm header source
	 * @param dirTarget the dir target
	 */
	public static void saveDcmWithDataSet(SeriesImageModel seriesImgModel, File headerSource, File dirTarget) {
		try {
	        BufferedImage biImg = seriesImgModel.getBufferedImage();
	        // Bytes are swapped to R,G,B order to match Photometric Interpretation "RGB" and
	        // Planar Configuration 0 (interleaved) set below.
	        biImg = ImgProc.convertBGR2RGB(biImg);
	        DataBufferByte buff = (DataBufferByte) biImg.getData().getDataBuffer();
			int sizeBuf = DataBuffer.getDataTypeSize(buff.getDataType());
	        byte[] data = buff.getData();
			ByteBuffer byteBuf = ByteBuffer.allocate(sizeBuf / Byte.SIZE * data.length);

			for (int i = 0; data.length > i; i++) {
				byteBuf.put(data[i]);
			}

			DcmDataSet dcmDataSet = seriesImgModel.getDataSet();

	        Attributes meta;
	        Attributes attribs;
	        try (DicomInputStream dis = new DicomInputStream(headerSource)) {
	        	meta = dis.readFileMetaInformation();
	            attribs = dis.readDataset();
	        }

	        //=============================================================================
	        //               ATTRIBUTE UPDATE - 24-bit rgb
	        //=============================================================================
			attribs.setInt(0x00280010, VR.US, new int[] { biImg.getHeight() });
			attribs.setInt(0x00280011, VR.US, new int[] { biImg.getWidth() });

			String strSopInst = dcmDataSet.findValue("SOPInstanceUID", "");
			attribs.setString(0x00080018, VR.UI, strSopInst);
			// The same SOP Instance UID goes into the dataset and the file meta, so the two agree.
			// A missing value writes an empty string.
			meta.setString(0x00020003, VR.UI, strSopInst);
			String strInstNum = dcmDataSet.findValue("InstanceNumber", "");
			attribs.setString(0x00200013, VR.IS, strInstNum);
			attribs.setBytes(0x7FE00010, VR.OW, byteBuf.array());
			// Samples per Pixel is 3. The smallest and largest pixel values are 0 and 255 for
			// 8-bit samples.
			attribs.setInt(0x00280002, VR.US, new int[] { 3 });
			attribs.setInt(0x00280106, VR.US, new int[] { 0 });
			attribs.setInt(0x00280107, VR.US, new int[] { 255 });
			attribs.setInt(0x00280002, VR.US, new int[] { 3 });
			attribs.setInt(0x00280006, VR.US, new int[] { 0 });
			attribs.setString(0x00280004, VR.CS, "RGB");
			attribs.setInt(0x00280100, VR.US, 8);
			attribs.setInt(0x00280101, VR.US, 8);
			attribs.setInt(0x00280102, VR.US, 7);
			meta.setString(0x00020010, VR.UI, "1.2.840.10008.1.2.1"); // Explicit VR Little Endian: the pixels are native

			// dirTarget is opened as the output file itself.
			try (DicomOutputStream dcmo = new DicomOutputStream(dirTarget)) {
				dcmo.writeFileMetaInformation(meta);
				// copy from IN to OUT, with mods
				attribs.writeTo(dcmo);
			}
		}
		catch(IOException e) {
			// Failures are logged and reported to the caller as DicomProcessingException. A
			// raster that is not byte-backed throws ClassCastException, which is not caught here.
			log.error("[DICOM] 파일 저장 실패 (saveDcmWithDataSet): {}", e.getMessage(), e);
			throw new DicomProcessingException("Failed to save DICOM file: " + dirTarget, e);
		}
	}

	/**
	 * delete image in the server
	 *
	 * @param user The user
	 * @param sopinstanceuid The sopinstanceuid
	 */
	public static Pair<Boolean, String> deleteImage(UserModel user, String sopinstanceuid){
		return deleteImage(user, sopinstanceuid, null);
	}

	/**
	 * delete image (Hybrid Mode).
	 *
	 * <p>구서버가 HTTP 404/405 를 응답하고 {@code dbFallback} supplier 가 제공되면 DB 직접 삭제를 시도.</p>
	 *
	 * <p><b>주의</b>: fallback 성공 시에도 파일 시스템에 파일이 남을 수 있음.</p>
	 */
	public static Pair<Boolean, String> deleteImage(UserModel user, String sopinstanceuid, BooleanSupplier dbFallback){
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		HttpPostMessenger _iPostDeleteImage = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/pacs/delete-image");

		JsonObject jsonReq = new JsonObject();
		// A null user sends an empty session id instead of failing.
		jsonReq.addProperty("sessionId", user!=null ? user.getSessionId() : "");
		jsonReq.addProperty("SOPId", sopinstanceuid);

		JsonObject jsonResp = null;
		APIResult deleteImageResult = _iPostDeleteImage.requestPost(jsonReq);
		jsonResp = deleteImageResult.getResultAsJsonObject();

		if(jsonResp == null) {
			int httpStatus = deleteImageResult.getHttpStatusCode();
			String errorMsg = deleteImageResult.isSuccess() ? "response is null" : deleteImageResult.getUserFriendlyErrorMessage();
			log.warn("[API] 이미지 삭제 실패. HTTP {}: {}", httpStatus, errorMsg);

			// 구서버 404/405 + fallback 제공 → DB 직접 삭제 시도
			boolean isLegacyServerError = (httpStatus == 404 || httpStatus == 405);
			// The DB fallback runs only when a supplier is given and the HTTP status is 404 or
			// 405. Other failures return the error message directly.
			if(dbFallback != null && isLegacyServerError) {
				log.warn("[Hybrid] 구서버 호환성 — HTTP {} → DB 직접 삭제 fallback 시도", httpStatus);
				try {
					boolean ok = dbFallback.getAsBoolean();
					if(ok) {
						EssentialLOG.log(user, EssentialLOG.LOG_OP.deleteDICOM_dbFallback, sopinstanceuid, "http=" + httpStatus + " orphan_file_warning");
						return new Pair<Boolean, String>(true, "[FALLBACK_DB] 서버 미응답, DB 직접 삭제 (파일 시스템 잔존 가능)");
					}
					log.warn("[Hybrid] DB fallback 도 실패");
				} catch(Exception e) {
					// An exception from the fallback is logged and treated like a false result.
					log.warn("[Hybrid] DB fallback 예외", e);
				}
			}
			return new Pair<Boolean, String>(false, errorMsg);
		}

		// Success requires a "result" member whose string equals "true", ignoring case. Otherwise
		// "detail" is returned if present, or else the whole response JSON.
		if(jsonResp.has("result") && jsonResp.get("result").getAsString().equalsIgnoreCase("true")) {
			EssentialLOG.log(user, EssentialLOG.LOG_OP.deleteDICOM, sopinstanceuid, "");
			return new Pair<Boolean, String>(true, "");
		}else {
			log.warn("[API] 이미지 삭제 실패: response result=false");
			if(jsonResp.has("detail")){
				return new Pair<Boolean, String>(false, jsonResp.get("detail").getAsString());
			}
		}
		return new Pair<Boolean, String>(false, jsonResp.toString());
	}

	/**
	 * delete study in the server
	 *
	 * @param user The user
	 * @param studyinstanceuid The studyinstanceuid
	 */
	public static Pair<Boolean, String> deleteStudy(UserModel user, String studyinstanceuid){
		return deleteStudy(user, studyinstanceuid, null);
	}

	/**
	 * delete study (Hybrid Mode).
	 *
	 * <p>구서버 404/405 응답 시 {@code dbFallback} 으로 DB 직접 삭제를 시도.
	 * 단 파일/하위 record 가 남을 수 있음.</p>
	 */
	public static Pair<Boolean, String> deleteStudy(UserModel user, String studyinstanceuid, BooleanSupplier dbFallback){
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		HttpPostMessenger _iPostDeleteImage = new HttpPostMessenger(HttpPostMessenger.MethodType.POST, strUrl, "/v1/pacs/delete-study");
		_iPostDeleteImage.setTimeout(5000, 60000); // 명시적 Timeout 설정

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", user!=null ? user.getSessionId() : "");
		jsonReq.addProperty("StudyInstanceUID", studyinstanceuid);

		JsonObject jsonResp = null;
		APIResult deleteStudyResult = _iPostDeleteImage.requestPost(jsonReq);
		jsonResp = deleteStudyResult.getResultAsJsonObject();

		if(jsonResp == null) {
			int httpStatus = deleteStudyResult.getHttpStatusCode();
			String errorMsg = deleteStudyResult.isSuccess() ? "response is null" : deleteStudyResult.getUserFriendlyErrorMessage();
			log.warn("[API] 검사 삭제 실패. HTTP {}: {}", httpStatus, errorMsg);

			boolean isLegacyServerError = (httpStatus == 404 || httpStatus == 405);
			// Same rule as deleteImage: the fallback runs only with a supplier and HTTP 404 or
			// 405.
			if(dbFallback != null && isLegacyServerError) {
				log.warn("[Hybrid] 구서버 호환성 — HTTP {} → DB 직접 삭제 fallback 시도 (study)", httpStatus);
				try {
					boolean ok = dbFallback.getAsBoolean();
					if(ok) {
						EssentialLOG.log(user, EssentialLOG.LOG_OP.deleteStudy_dbFallback, studyinstanceuid, "http=" + httpStatus + " orphan_files_warning");
						return new Pair<Boolean, String>(true, "[FALLBACK_DB] 서버 미응답, DB 직접 삭제 (파일/하위 record 잔존 가능)");
					}
					log.warn("[Hybrid] DB fallback 도 실패 (study)");
				} catch(Exception e) {
					log.warn("[Hybrid] DB fallback 예외 (study)", e);
				}
			}
			return new Pair<Boolean, String>(false, errorMsg);
		}

		if(jsonResp.has("result") && jsonResp.get("result").getAsString().equalsIgnoreCase("true")) {
			EssentialLOG.log(user, EssentialLOG.LOG_OP.deleteStudy, studyinstanceuid, "");
			return new Pair<Boolean, String>(true, "");
		}
		log.warn("[API] 검사 삭제 실패: response result=false");
		if(jsonResp.has("detail")){
			return new Pair<Boolean, String>(false, jsonResp.get("detail").getAsString());
		}
		return new Pair<Boolean, String>(false, jsonResp.toString());
	}

	/**
	 * edit study in the server
	 *
	 * @param user The user
	 * @param stdinstanceuid The stdinstanceuid
	 * @param attr The list of tag
	 */
	public static Pair<Boolean, String> modifyStudy(UserModel user, String stdinstanceuid, Attributes attr){
		String strUrl = Config.getInstance().server().getLoginReportUrl();
		HttpPostMessenger _iPostModifyStudy = new HttpPostMessenger( HttpPostMessenger.MethodType.POST, strUrl , "/v1/pacs/modify-study");

		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty("sessionId", user!=null ? user.getSessionId() : "");
		jsonReq.addProperty("StudyInstanceUID", stdinstanceuid);

		JsonObject jsonAttr = new JsonObject();

		// Each tag is sent under its dictionary keyword with its string value. A tag that fails is
		// logged and skipped, and the rest are still sent.
		for(int tag : attr.tags()) {
			try {
				String tagName = ElementDictionary.keywordOf(tag, "");
				String value = attr.getString(tag);
				jsonAttr.addProperty(tagName, value);
			}catch(IllegalArgumentException e) {
				log.debug("[DICOM] 알 수 없는 태그: 0x{} - {}", Integer.toHexString(tag), e.getMessage());
			}catch(Exception e){
				log.warn("[API] 검사 수정 태그명 파싱 실패. TAG=0x{}: {}", Integer.toHexString(tag), e.getMessage(), e);
			}
		}
		jsonReq.add("modifyData", jsonAttr);
		JsonObject jsonResp = null;
		APIResult modifyStudyResult = _iPostModifyStudy.requestPost(jsonReq);
		jsonResp = modifyStudyResult.getResultAsJsonObject();

		if(jsonResp == null) {
			String errorMsg = modifyStudyResult.isSuccess() ? "response is null" : modifyStudyResult.getUserFriendlyErrorMessage();
			log.warn("[API] 검사 수정 실패. HTTP {}: {}", modifyStudyResult.getHttpStatusCode(), errorMsg);
			return new Pair<Boolean, String>(false, errorMsg);
		}

		if(jsonResp.has("result") && jsonResp.get("result").getAsString().equalsIgnoreCase("true")) {
			EssentialLOG.log(user, EssentialLOG.LOG_OP.modifyStudy, jsonAttr.toString(), "");
			return new Pair<Boolean, String>(true, "");
		}
		log.warn("[API] 검사 수정 실패: response result=false");
		if(jsonResp.has("detail")){
			return new Pair<Boolean, String>(false, jsonResp.get("detail").getAsString());
		}
		// A failure without a "detail" member reports "unknown".
		return new Pair<Boolean, String>(false, "unknown");
	}

	/**
	 * Gets the last err msg.
	 *
	 * @return the last err msg
	 */
	public String getLastErrMsg() {
		return errmsg;
	}

	/**
	 * Sets the file.
	 *
	 * @param f the new file
	 */
	public void setFile(File f) {
		dcmf = f;
		fvalid = isDcmFile();
		// This clears the path left by a previous file's PDF or video extraction.
		pathExternal = "";
	}

	/**
	 * Checks if is dcm file.
	 *
	 * @return true, if is dcm file
	 */
	public boolean isDcmFile() {
		return isDcmFile(dcmf);
	}

	/**
	 * Checks if is dcm file.
	 *
	 * @param file the dicom file
	 * @return true, if is dcm file
	 */
	public boolean isDcmFile(File file) {
		// Check if file exists
		if (!file.exists()) {
			// A null file throws NullPointerException here rather than returning false.
			errmsg = "not exist file";
			return false;
		}

		// Quick check to avoid inspecting directories:
		if (file.isDirectory()) {
			errmsg = "directory";
			return false;
		}

		// Quick extension check
		String filename = file.getName();
		// lastIndexOf returns -1 when there is no dot, which gives extPos 0 and skips the check.
		// For example, "report.PDF" gives "pdf" and is rejected, while "scan.dcm" or "IMG001" goes
		// on to parsing.
		int extPos = filename.lastIndexOf(".") + 1;
		if (extPos > 0) {
			String ext = filename.substring(extPos).toLowerCase();
			List<String> knownExts = Arrays.asList("ann", "xml", "json", "bmp", "jpg", "png",
					"gif", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
					"log", "pdf", "htm", "hrml", "mp4", "mp3", "avi", "csv", "zip", "part");
			if (knownExts.contains(ext)) {
				errmsg = "known extension";
				return false;
			}
		}

		// Try to parse as DICOM using DicomInputStream
		try (DicomInputStream dis = new DicomInputStream(file)) {
			// This reads the whole dataset, pixel data included, so the check costs a full parse
			// of the file.
			dis.readDataset();
			errmsg = "none";
			// A successful parse of this instance's own file also sets fvalid. A failure never
			// clears it.
			if (file == dcmf) {
				fvalid = true;
			}
			return true;
		} catch (IOException e) {
			log.warn("[DICOM] 파일 I/O 오류: {} - {}", file, e.getMessage());
			errmsg = "I/O error: " + e.getMessage();
		} catch (IllegalArgumentException e) {
			log.debug("[DICOM] 잘못된 파일 구조: {} - {}", file, e.getMessage());
			errmsg = "Invalid DICOM structure";
		} catch (Exception e) {
			log.warn("[DICOM] 파일 읽기 중 예상치 못한 오류: {} - {}", file, e.getMessage(), e);
			errmsg = "Unexpected error: " + e.getMessage();
		}
		return false;
	}

	/**
	 * Checks if is valid.
	 *
	 * @param file the file
	 * @return true, if is valid
	 */
	public boolean isValid(File file) {
		return isDcmFile(file);
	}

	/**
	 * Checks if is valid.
	 *
	 * @return true, if is valid
	 */
	public boolean isValid() {
		return fvalid;
	}

	/**
	 * Load imgs.
	 *
	 * @param ds Dicom metadata
	 * @return the list
	 */
	public List<DicomImage> loadImgs(elbelor.dcm.DcmDataSet ds) {
		pathExternal = "";
		return ExtCmdLoader.getInstance().loadImgs(dcmf, ds);
	}

	/**
	 * Concatenate byte arrays.
	 *
	 * @param a the a
	 * @param b the b
	 * @return the byte[]
	 */
	private static java.nio.file.Path resolveInDir(String dir, String fileName) throws IOException {
		java.nio.file.Path base = java.nio.file.Paths.get(dir).toAbsolutePath().normalize();
		java.nio.file.Path target = base.resolve(fileName).normalize();
		// The target must sit directly inside dir after normalising. For example, "1.2.3.pdf"
		// passes, while "../x.pdf" or "sub/x.pdf" has a different parent and throws IOException.
		// This keeps a SOP Instance UID from steering the write outside dir.
		if(!base.equals(target.getParent())) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return target;
	}

	private byte[] concatenateByteArrays(byte[] a, byte[] b) {
		// Example: lengths 3 and 2 give 5 bytes, with b starting at offset 3.
		final int outputLength = a.length + b.length;
		byte[] result = new byte[outputLength];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Load the encapsulated pdf pages as images.
	 *
	 * @param ds Dicom metadata
	 * @param tempDir the temp dir
	 * @param listener Progress listener
	 * @return the list
	 */
	public List<DicomImage> loadPdf(DcmDataSet ds, String tempDir, ProgressListener listener) {
		TimeSpan ts = TimeSpan.start("DcmVtkImpl.loadPdf");
		if(tempDir == null || tempDir.isBlank()) {
			tempDir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata");
		}

		if(listener != null) listener.information("Extracting pdf from DICOM");
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			Attributes dataset;
			try (DicomInputStream dis = new DicomInputStream(dcmf)) {
	            dataset = dis.readDataset();
	        }
			if(ds == null) {
				ds = DcmDataSet.retrieveDataSet(dataset, null);
			}
			String strInstUID = ds.findValue("SOPInstanceUID", "unknown");
			boolean bLoadAllPDF = true;
			// 0x00420011 is the Encapsulated Document element. When it is absent, no file is
			// written and the list stays empty.
			byte[] pdfdata = (byte[])dataset.getValue(0x00420011);
			if (pdfdata != null) {
				String pdfPath = tempDir + File.separator + "dump" + File.separator + "pdf";
				File theDir = new File(pdfPath);// if the directory does not exist, create it
				if (!theDir.exists()) {
				    theDir.mkdirs();
				}
				// The PDF is written to tempDir/dump/pdf/<SOPInstanceUID>.pdf and replaces any
				// existing file of that name.
				java.nio.file.Path path = resolveInDir(pdfPath, strInstUID + ".pdf");
				pathExternal = pdfPath + File.separator + strInstUID + ".pdf";
				java.nio.file.Files.write(path, pdfdata);
				PreviewPDFModel pdfModel = new PreviewPDFModel(pathExternal);
				try {
				if(bLoadAllPDF) {
					for(int n=0; n<pdfModel.numPages(); n++) {
						// Every page becomes its own DicomImage sharing the same dataset and
						// source path.
						dcmImgs.add(new DicomImage(pdfModel.getBufferedImage(n), ds, dcmf.getAbsolutePath()));
					}
				}
				else {
					dcmImgs.add(new DicomImage(pdfModel.getFirstpageBufferedImage(), ds, dcmf.getAbsolutePath()));
				}
				}
				finally {
					pdfModel.close();
				}
			}
		}
		catch(IOException e) {
			// Errors are logged and whatever pages were added so far are returned.
			log.error("[DICOM] PDF I/O 오류 ({}): {}", dcmf.getName(), e.getMessage(), e);
		}
		catch(Exception e) {
			log.error("[DICOM] PDF 처리 오류 ({}): {}", dcmf.getName(), e.getMessage(), e);
		}

		ts.elapsed("done");
		return dcmImgs;
	}

	/**
	 * Load the frames of a multi-frame series through {@link ExtCmdLoader#loadImgs}.
	 * If no frame is returned, only the center frame is loaded.
	 *
	 * @param ds Dicom metadata (null 이면 내부에서 재로드)
	 * @param tempDir the temp dir
	 * @param listener Progress listener
	 * @return DicomImage list (0개 가능)
	 */
	public List<DicomImage> loadMultiFrame(DcmDataSet ds, String tempDir, ProgressListener listener) {
		TimeSpan ts = TimeSpan.start("DcmVtkImpl.loadMultiFrame");
		long profileMmfStart = System.currentTimeMillis();
		if(listener != null) listener.information("Extracting video from DICOM");

		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			if(ds == null) {
				try (DicomInputStream dis = new DicomInputStream(dcmf)) {
					Attributes dataset = dis.readDataset();
					ds = DcmDataSet.retrieveDataSet(dataset, null);
				}
			}
			List<DicomImage> frames = ExtCmdLoader.getInstance().loadImgs(dcmf, ds);
			// A null or empty frame list falls back to the centre frame. A centre frame without an
			// image is dropped, so the result can be empty.
			if(frames != null && !frames.isEmpty()) {
				dcmImgs.addAll(frames);
			}
			else {
				// fallback: center frame 만
				DicomImage cf = ExtCmdLoader.getInstance().loadCenterFrame(dcmf, ds);
				if(cf != null && cf.getBufferedImage() != null) {
					dcmImgs.add(cf);
				}
			}
		}
		catch(IOException e) {
			log.error("[DICOM] 멀티프레임 로드 오류 ({}): {}", dcmf.getName(), e.getMessage(), e);
		}
		catch(Exception e) {
			log.error("[DICOM] 멀티프레임 처리 오류 ({}): {}", dcmf.getName(), e.getMessage(), e);
		}

		ts.elapsed("done");
		log.info("[PROFILE] dcm.multiframe.done elapsed={} frames={}",
			System.currentTimeMillis() - profileMmfStart, dcmImgs.size());
		return dcmImgs;
	}

	/**
	 * Load the frames of the encapsulated MPEG video.
	 *
	 * @param ds Dicom metadata
	 * @param tempDir the temp dir
	 * @param bReadStacked Do you want to read all images of the video (false:get center frame only)
	 * @param listener Progress listener
	 * @return the list
	 */
	public List<DicomImage> loadVideo(DcmDataSet ds, String tempDir, boolean bReadStacked, ProgressListener listener) {
		TimeSpan ts = TimeSpan.start("DcmVtkImpl.loadVideo");
		long profileVideoStart = System.currentTimeMillis();
		if(listener != null) listener.information("Extracting video from DICOM");
		if(tempDir == null || tempDir.isBlank()) {
			tempDir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata");
		}

		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			Attributes dataset;
			try (DicomInputStream dis = new DicomInputStream(dcmf)) {
				dataset = dis.readDataset();
			}
			if(ds == null) {
				ds = DcmDataSet.retrieveDataSet(dataset, null);
			}
			String strInstUID = ds.findValue("SOPInstanceUID", "unknown");
			Enums.MGViewPosition mgViewPosition = Vtk3DUtil.getmgViewPosition(ds);

			// The cast assumes encapsulated pixel data. A plain byte[] value throws
			// ClassCastException, which the outer catch logs, and the list comes back empty.
			Fragments pixeldatas = (Fragments)dataset.getValue(org.dcm4che3.data.Tag.PixelData);
			if (pixeldatas != null) {
				// Concatenate all pixel data fragments into a single array
				byte[] imageData = new byte[0];
				// Only byte[] items are appended. Items are joined in fragment order into one
				// stream.
				for (Object pixeldata : pixeldatas) {
			        if (pixeldata instanceof byte[]) {
			           imageData = concatenateByteArrays(imageData, (byte[])pixeldata);
			        }
			    }
				if (imageData.length == 0){
					log.warn("[DICOM] 비디오 PixelData fragments 비어있음: {}", dcmf.getName());
					// This returns before the timing and profile logs run.
					return dcmImgs;
				}
				String videoPath = tempDir + File.separator + "dump" + File.separator + "video";// move all movies into  sub folder
				File theDir = new File(videoPath);// if the directory does not exist, create it
				if (!theDir.exists()) {
					theDir.mkdirs();
				}
				pathExternal = videoPath + File.separator + strInstUID+".mpg";
				try {
					java.nio.file.Path path = resolveInDir(videoPath, strInstUID + ".mpg");
					java.nio.file.Files.write(path, imageData);
				}
				catch(IOException ioEx) {
					// 디스크 I/O 실패 시에도 디코딩 파이프라인은 계속 시도한다.
					// pathExternal 은 빈 문자열로 "외부 파일 없음" 신호.
					log.warn("[DICOM] 외부 뷰어용 비디오 파일 저장 실패 (디코딩 계속): {}", ioEx.getMessage());
					// An empty pathExternal tells callers there is no external file. The decode
					// below still uses the in-memory bytes.
					pathExternal = "";
				}
				VideoUtil videoUtil = new VideoUtil();
				List<BufferedImage> listImgs = null;
				if(bReadStacked) {
					// MPEG 디코딩 경로.
					//   - 1차: JavaCV FFmpeg 로 byte[] 에서 직접 디코딩.
					//   - 2차 (fallback): OpenCV 로 pathExternal 파일에서 디코딩.
					log.trace("[DICOM] JavaCV FFmpeg MPEG 디코딩 시도 (fast path)");
					try {
						listImgs = videoUtil.decodeMpegFramesWithJavaCV(imageData, mgViewPosition, listener);
						log.debug("[DICOM] JavaCV FFmpeg 디코딩 성공: {} 프레임", listImgs.size());
						// fallback 이 의미 있으려면 명시적으로 실패 감지 (빈 리스트 → exception)
						if(listImgs.isEmpty()) {
							throw new IOException("JavaCV decoded 0 frames");
						}
					}
					catch(Exception e) {
						log.warn("[DICOM] JavaCV FFmpeg 디코딩 실패, OpenCV fallback: {}", e.getMessage(), e);
						try {
							listImgs = videoUtil.getCVVideoFrames(pathExternal, mgViewPosition, listener);
						}
						catch(UnsatisfiedLinkError ule) {
							// OpenCV native lib 로드 실패 — 프레임 리스트는 null 유지, 빈 이미지 목록으로 반환
							log.error("[VTK] OpenCV 네이티브 라이브러리 로드 실패 - MPEG 디코딩 불가: {}", ule.getMessage());
						}
					}
				}
				else {
					// Without stacking, only the centre frame is decoded, and there is no OpenCV
					// fallback.
					listImgs = videoUtil.decodeCenterFrameWithJavaCV(imageData, listener);
				}
				if(listImgs != null) {
				for(BufferedImage img : listImgs) {
					dcmImgs.add(new DicomImage(img, ds, dcmf.getAbsolutePath()));
				}
				}
			}
		}
		catch(IOException e) {
			log.error("[DICOM] 비디오 I/O 오류 ({}): {}", dcmf.getName(), e.getMessage(), e);
		}
		catch(Exception e) {
			log.error("[DICOM] 비디오 처리 오류 ({}): {}", dcmf.getName(), e.getMessage(), e);
		}

		ts.elapsed("done");
		// 종료 로그 — frames 개수 + 경과 시간 기록.
		String profileVideoTag = bReadStacked ? "A" : "B/C";
		log.info("[PROFILE][PATH-{}] dcm.video.done elapsed={} frames={} bReadStacked={}",
			profileVideoTag, System.currentTimeMillis() - profileVideoStart, dcmImgs.size(), bReadStacked);
		return dcmImgs;
	}

	/**
	 * Gets the path external saved to open pdf or movie files by external program.
	 *
	 * @return the path external
	 */
	public String getExternalPath() {
		return pathExternal;
	}

	/**
	 * Load data set.
	 *
	 * @return the dcm data set
	 */
	public elbelor.dcm.DcmDataSet loadDataSet() {
		return loadDataSet(dcmf);
	}

	/**
	 * Load data dataset from the file.
	 *
	 * @param file the file
	 * @return the dcm data set
	 */
	public elbelor.dcm.DcmDataSet loadDataSet(File file) {
		elbelor.dcm.DcmDataSet dds = new elbelor.dcm.DcmDataSet();
		try (DicomInputStream dcmInputStream = new DicomInputStream(file)) {
			//Read Header
			Attributes attrMeta = dcmInputStream.readFileMetaInformation();
			// Reading stops before Pixel Data, so only header attributes are loaded. Meta goes in
			// first, then the dataset, both into the same DcmDataSet.
			Attributes attrHead = dcmInputStream.readDatasetUntilPixelData();

			elbelor.dcm.DcmDataSet.retrieveDataSet(attrMeta, dds);
			elbelor.dcm.DcmDataSet.retrieveDataSet(attrHead, dds);
		}
		catch(IOException e) {
			log.error("[DICOM] 데이터셋 로드 오류 ({}): {}", file.getName(), e.getMessage(), e);
		}
		// This never returns null. On an I/O error, the set holds whatever was filled before the
		// failure.
		return dds;
	}
}
