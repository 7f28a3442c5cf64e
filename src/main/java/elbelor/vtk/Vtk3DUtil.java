package elbelor.vtk;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import elbelor.cmn.Enums.MGViewPosition;
import elbelor.dcm.DcmDataSet;
import elbelor.etc.TimeSpan;
import elbelor.geom.Point;
import elbelor.util.core.NumberUtil;
import elbelor.vm.ViewportMpr.MPRPLANE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkAlgorithmOutput;
import vtk.vtkAppendPolyData;
import vtk.vtkCellArray;
import vtk.vtkCleanPolyData;
import vtk.vtkCylinderSource;
import vtk.vtkDataArray;
import vtk.vtkImageData;
import vtk.vtkImageResample;
import vtk.vtkImageReslice;
import vtk.vtkImageResliceToColors;
import vtk.vtkImageStencil;
import vtk.vtkImageStencilData;
import vtk.vtkIntArray;
import vtk.vtkLine;
import vtk.vtkLookupTable;
import vtk.vtkMatrix4x4;
import vtk.vtkPNGWriter;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataToImageStencil;
import vtk.vtkRuledSurfaceFilter;
import vtk.vtkSTLWriter;
import vtk.vtkTransform;
import vtk.vtkTransformFilter;
import vtk.vtkUnsignedCharArray;

/**
 * Static helpers for mammography MPR views: per-view anatomical labels, reslice matrices with an
 * LRU cache, slicing of volumes and masks, VTK and AWT/JavaFX image conversion, and small geometry
 * and string helpers.
 */
public class Vtk3DUtil {

	public static final Color TRANSPARENT_COLOR = Color.black;
	/**
	 * These match VTK's numeric codes for the unsigned char scalar type and for linear
	 * interpolation.
	 */
	public static final int VTK_UNSIGNED_CHAR 		= 3;
	static final int VTK_LINEAR_INTERPOLATION		= 1;	 

	protected static Logger log = LoggerFactory.getLogger(Vtk3DUtil.class);

	// =================================================================================================================
	// Common Method
	// =================================================================================================================
	public static String getPlaneName(MGViewPosition type, MPRPLANE plane) {
		// For a known view position, the XY plane is labelled sagittal, XZ axial and ZY coronal.
		// Undefined, or any other plane, falls through to the default labels.
		if (type != MGViewPosition.Undefined) {
			if (plane == MPRPLANE.XY) {
				return "Sagittal(XY)";
			} else if (plane == MPRPLANE.XZ) {
				return "Axial(ZX)";
			} else if (plane == MPRPLANE.ZY) {
				return "Coronal(YZ)";
				
			}	
		}

		if (plane == MPRPLANE.XY) {
			return "Axial(XY)";
		} else if (plane == MPRPLANE.XZ) {
			return "Coronal(ZX)";
		} else if (plane == MPRPLANE.ZY) {
			return "Sagittal(YZ)";
		} else {
			return "Undefined";
		}
	}
	
	// =================================================================================================================
	// Anatomical Mark Management
	// =================================================================================================================
	
	private static final Map<MGViewPosition, Map<MPRPLANE, Map<Pos, String>>> ANATOMICAL_MARK_MAP = initializeAnatomicalMarkMap();
	
	/**
	 * Each table is immutable (Map.of). Only the four edge centres have labels, and any other Pos
	 * returns "".
	 */
	private static Map<MGViewPosition, Map<MPRPLANE, Map<Pos, String>>> initializeAnatomicalMarkMap() {
		Map<MGViewPosition, Map<MPRPLANE, Map<Pos, String>>> map = new HashMap<>();
		
		// LAP (Left Anterior-Posterior)
		map.put(MGViewPosition.LAP, Map.of(
			MPRPLANE.XZ, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "M", Pos.CENTER_RIGHT, "L"),
			MPRPLANE.ZY, Map.of(Pos.TOP_CENTER, "P", Pos.BOTTOM_CENTER, "A", Pos.CENTER_LEFT, "S", Pos.CENTER_RIGHT, "I"),
			MPRPLANE.XY, Map.of(Pos.TOP_CENTER, "P", Pos.BOTTOM_CENTER, "A", Pos.CENTER_LEFT, "M", Pos.CENTER_RIGHT, "L")
		));
		
		// LCC (Left Cranio-Caudal)
		map.put(MGViewPosition.LCC, Map.of(
			MPRPLANE.XZ, Map.of(Pos.TOP_CENTER, "L", Pos.BOTTOM_CENTER, "M", Pos.CENTER_LEFT, "A", Pos.CENTER_RIGHT, "P"),
			MPRPLANE.ZY, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "M", Pos.CENTER_RIGHT, "L"),
			MPRPLANE.XY, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "P", Pos.CENTER_RIGHT, "A")
		));
		
		// LMLO (Left Mediolateral Oblique)
		map.put(MGViewPosition.LMLO, Map.of(
			MPRPLANE.XZ, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "P", Pos.CENTER_RIGHT, "A"),
			MPRPLANE.ZY, Map.of(Pos.TOP_CENTER, "M", Pos.BOTTOM_CENTER, "L", Pos.CENTER_LEFT, "I", Pos.CENTER_RIGHT, "S"),
			MPRPLANE.XY, Map.of(Pos.TOP_CENTER, "M", Pos.BOTTOM_CENTER, "L", Pos.CENTER_LEFT, "P", Pos.CENTER_RIGHT, "A")
		));
		
		// RAP (Right Anterior-Posterior)
		map.put(MGViewPosition.RAP, Map.of(
			MPRPLANE.XZ, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "L", Pos.CENTER_RIGHT, "M"),
			MPRPLANE.ZY, Map.of(Pos.TOP_CENTER, "P", Pos.BOTTOM_CENTER, "A", Pos.CENTER_LEFT, "S", Pos.CENTER_RIGHT, "I"),
			MPRPLANE.XY, Map.of(Pos.TOP_CENTER, "P", Pos.BOTTOM_CENTER, "A", Pos.CENTER_LEFT, "L", Pos.CENTER_RIGHT, "M")
		));
		
		// RCC (Right Cranio-Caudal)
		map.put(MGViewPosition.RCC, Map.of(
			MPRPLANE.XZ, Map.of(Pos.TOP_CENTER, "L", Pos.BOTTOM_CENTER, "M", Pos.CENTER_LEFT, "A", Pos.CENTER_RIGHT, "P"),
			MPRPLANE.ZY, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "L", Pos.CENTER_RIGHT, "M"),
			MPRPLANE.XY, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "A", Pos.CENTER_RIGHT, "P")
		));
		
		// RMLO (Right Mediolateral Oblique)
		map.put(MGViewPosition.RMLO, Map.of(
			MPRPLANE.XZ, Map.of(Pos.TOP_CENTER, "S", Pos.BOTTOM_CENTER, "I", Pos.CENTER_LEFT, "A", Pos.CENTER_RIGHT, "P"),
			MPRPLANE.ZY, Map.of(Pos.TOP_CENTER, "M", Pos.BOTTOM_CENTER, "L", Pos.CENTER_LEFT, "I", Pos.CENTER_RIGHT, "S"),
			MPRPLANE.XY, Map.of(Pos.TOP_CENTER, "M", Pos.BOTTOM_CENTER, "L", Pos.CENTER_LEFT, "A", Pos.CENTER_RIGHT, "P")
		));
		
		return map;
	}
	
	/**
	 * Get anatomical marker character for specific position.
	 * @param type  MGViewPosition (LAP, LCC, LMLO, RAP, RCC, RMLO, Undefined)
	 * @param plane MPRPLANE (XY, XZ, ZY)
	 * @param pos   Pos (TOP_CENTER, BOTTOM_CENTER, CENTER_LEFT, CENTER_RIGHT)
	 * @return anatomical code as String (P, A, M, L, S, I) or empty string if not found
	 */
	public static String getAnatomicalMark(MGViewPosition type, MPRPLANE plane, Pos pos) {
		// Undefined has no table and returns "". A null plane or pos under a known type throws,
		// because Map.of maps reject null lookups.
		return ANATOMICAL_MARK_MAP
			.getOrDefault(type, Collections.emptyMap())
			.getOrDefault(plane, Collections.emptyMap())
			.getOrDefault(pos, "");
	}

	// =================================================================================================================
	// Transform (LRU caching for matrix creation)
	// =================================================================================================================
	
	/**
	 * Cache key for 4-dimensional matrix lookup (type, plane, position, purpose).
	 */
	private static class MatrixCacheKey {
		final MGViewPosition type;
		final MPRPLANE plane;
		final int pos;
		final MatrixPurpose purpose;
		
		MatrixCacheKey(MGViewPosition type, MPRPLANE plane, int pos, MatrixPurpose purpose) {
			this.type = type;
			this.plane = plane;
			this.pos = pos;
			this.purpose = purpose;
		}
		
		@Override
		public boolean equals(Object o) {
			// Enum fields compare by identity, and hashCode uses the same four fields so equal
			// keys hash alike.
			if (!(o instanceof MatrixCacheKey)) return false;
			MatrixCacheKey other = (MatrixCacheKey) o;
			return type == other.type && 
			       plane == other.plane && 
			       pos == other.pos &&
			       purpose == other.purpose;
		}
		
		@Override
		public int hashCode() {
			return Objects.hash(type, plane, pos, purpose);
		}
	}
	
	// LRU Cache for transform matrices (100 entries max)
	private static final int MAX_CACHE_SIZE = 100;
	/**
	 * The map is in access order (third constructor argument true), so every get() moves the entry
	 * to the tail. That makes reads structural changes, which is why lookups also hold the lock on
	 * matrixCache. Once a put makes the size 101, removeEldestEntry drops the least recently used
	 * entry.
	 */
	private static final Map<MatrixCacheKey, vtkMatrix4x4> matrixCache = 
		new LinkedHashMap<MatrixCacheKey, vtkMatrix4x4>(MAX_CACHE_SIZE + 1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<MatrixCacheKey, vtkMatrix4x4> eldest) {
				return size() > MAX_CACHE_SIZE;
			}
		};
	
	// Cache hit/miss statistics
	private static final AtomicLong cacheHits = new AtomicLong(0);
	private static final AtomicLong cacheMisses = new AtomicLong(0);
	
	/**
	 * Clear the matrix cache and reset its statistics.
	 */
	public static void clearMatrixCache() {
		synchronized (matrixCache) {
			matrixCache.clear();
			
			// Log cache statistics before reset
			long hits = cacheHits.get();
			long total = hits + cacheMisses.get();
			if (total > 0) {
				double hitRate = 100.0 * hits / total;
				log.debug("[Task #56] Matrix cache cleared. Hit rate: {}/{} ({}%)", 
					hits, total, String.format("%.1f", hitRate));
			}
			
			cacheHits.set(0);
			cacheMisses.set(0);
		}
	}
	
	/**
	 * Get current cache statistics (for monitoring/debugging).
	 * @return String representation of cache statistics
	 */
	public static String getMatrixCacheStats() {
		long hits = cacheHits.get();
		long misses = cacheMisses.get();
		long total = hits + misses;
		double hitRate = total > 0 ? 100.0 * hits / total : 0.0;
		
		return String.format("Matrix Cache: size=%d, hits=%d, misses=%d, hit_rate=%.1f%%",
			matrixCache.size(), hits, misses, hitRate);
	}
	
	/**
	 * Deep copy a vtkMatrix4x4 so that cached matrices are never shared with callers.
	 * 
	 * @param src Source matrix to deep copy
	 * @return New vtkMatrix4x4 with copied values
	 */
	private static vtkMatrix4x4 deepCopyMatrix(vtkMatrix4x4 src) 
	{
		vtkMatrix4x4 dst = new vtkMatrix4x4();
		dst.DeepCopy(src);
		return dst;
	}
	
	/**
	 * Purpose of transformation: slice or mask.
	 */
	public enum MatrixPurpose {
		SLICE,  // For image slicing
		MASK    // For mask slicing
	}
	
	/**
	 * Create transform matrix for cutting a polygon or volume with LRU caching.
	 * 
	 * <p>Returns a matrix for {@code vtkImageReslice::SetResliceAxes()}. Cached matrices are
	 * stored and returned as deep copies.</p>
	 * 
	 * <p><b>Matrix cache key includes:</b></p>
	 * <ul>
	 *   <li>type: MGViewPosition</li>
	 *   <li>plane: MPRPLANE (XY, XZ, ZY)</li>
	 *   <li>pos: slice position</li>
	 *   <li>purpose: SLICE or MASK (affects Z-axis sign on the XY plane)</li>
	 * </ul>
	 * 
	 * @param type MGViewPosition of the cutting plane
	 * @param plane MPR plane (XY, XZ, ZY)
	 * @param pos Slice position
	 * @param img vtkImageData to get spacing and origin from
	 * @param purpose Purpose of transformation (SLICE or MASK)
	 * @return vtkMatrix4x4 for {@code vtkImageReslice::SetResliceAxes()}, or null
	 */
	public static vtkMatrix4x4 createTransformMatrix(MGViewPosition type, MPRPLANE plane, 
	                                                 int pos, vtkImageData img, MatrixPurpose purpose) 
	{
		if (img == null) return null;
		
		// Check cache first
		MatrixCacheKey key = new MatrixCacheKey(type, plane, pos, purpose);
		// The key holds no spacing or origin from img, so a hit takes its translation from the
		// current volume.
		synchronized (matrixCache) 
		{
			vtkMatrix4x4 cached = matrixCache.get(key);
			if (cached != null) 
			{
				cacheHits.incrementAndGet();
				
				// Return deep copy instead of shared reference
				vtkMatrix4x4 hit = deepCopyMatrix(cached);
				double[] hitSpacing = img.GetSpacing();
				double[] hitPosition = computeSlicePosition(img.GetOrigin(), pos,
					getResampleScale(hitSpacing[0], hitSpacing[1], hitSpacing[2]), plane);
				hit.SetElement(0, 3, hitPosition[0]);
				hit.SetElement(1, 3, hitPosition[1]);
				hit.SetElement(2, 3, hitPosition[2]);
				hit.Modified();
				return hit;
			}
		}
		
		// Cache miss - create new matrix
		cacheMisses.incrementAndGet();
		
		// Step 1: Get spacing and origin
		double[] spacing = img.GetSpacing();
		double[] origin = img.GetOrigin();
		
		// Step 2: Calculate resample scale
		double resampleScale = getResampleScale(spacing[0], spacing[1], spacing[2]);
		
		// Step 3: Get base matrix
		vtkMatrix4x4 baseMat = getBaseMatrix(type, plane, purpose);
		if (baseMat == null) return null;
		
		// Step 4: Calculate slice position
		double[] slicePosition = computeSlicePosition(origin, pos, resampleScale, plane);
		// Column 3 is the translation. The base matrices all have zeros there, so these three
		// writes place the plane. Only the axis picked by the plane is moved off the origin.
		baseMat.SetElement(0, 3, slicePosition[0]);
		baseMat.SetElement(1, 3, slicePosition[1]);
		baseMat.SetElement(2, 3, slicePosition[2]);
		
		// Step 5: Ensure orthonormality (Gram-Schmidt)
		gramSchmidtOrthogonalize(baseMat);
		
		// Every base matrix is a signed permutation and so already orthonormal. The Gram-Schmidt
		// pass changes values only if a table is edited into a non-orthonormal one. Modified()
		// flags the matrix as changed for VTK consumers.
		baseMat.Modified();
		
		// Step 6: Store a deep copy in cache
		synchronized (matrixCache) 
		{
			// A copy goes into the cache and the caller gets baseMat itself, so later SetElement
			// calls by the caller never reach the cached entry. If two threads miss on the same
			// key, both build a matrix, both count as misses, and the later put wins.
			matrixCache.put(key, deepCopyMatrix(baseMat));
		}
		
		return baseMat;
		
	}
	
	/**
	 * Get base matrix for given type, plane, and purpose.
	 * 
	 * <p>The slice matrix of the view position is used. For MASK on the XY plane the
	 * third row is negated; in all other cases SLICE and MASK share the same matrix.</p>
	 * 
	 * @param type MGViewPosition of the cutting plane
	 * @param plane MPR plane (XY, XZ, ZY)
	 * @param purpose Purpose of transformation (SLICE or MASK)
	 * @return Base vtkMatrix4x4 (before translation)
	 */
	private static vtkMatrix4x4 getBaseMatrix(MGViewPosition type, MPRPLANE plane, MatrixPurpose purpose) 
	{
		vtkMatrix4x4 mat = null;
		
		// Undefined, and any value without its own case, falls back to the undefined matrices. A
		// null type throws NullPointerException from the enum switch.
		switch (type) 
		{
			case RCC:
				mat = getMetrix_rcc(plane);
				break;
			case LCC:
				mat = getMetrix_lcc(plane);
				break;
			case RMLO:
				mat = getMetrix_rmlo(plane);
				break;
			case LMLO:
				mat = getMetrix_lmlo(plane);
				break;
			case RAP:
				mat = getMetrix_rap(plane);
				break;
			case LAP:
				mat = getMetrix_lap(plane);
				break;
			default:
				mat = getMetrix_undefined(plane);
				break;
		}
		
		if (mat == null) return null;
		
		// Mask on the XY plane: negate the third row of the slice matrix
		if (purpose == MatrixPurpose.MASK && plane == MPRPLANE.XY) 
		{
			// Only the first three entries of row 2 are flipped. Example: the RCC XY row (0, 0,
			// -1) becomes (0, 0, 1). The translation in column 3 is set later, so its sign is not
			// affected.
			for (int col = 0; col < 3; col++) 
			{
				double val = mat.GetElement(2, col);
				mat.SetElement(2, col, -val);
			}
		}
		
		return mat;
		
	}
	
	/**
	 * Compute slice position from origin and parameters.
	 * 
	 * @param origin Volume origin
	 * @param pos Slice position
	 * @param resampleScale Resample scale factor
	 * @param plane MPR plane (XY, XZ, ZY)
	 * @return vec3 {x, y, z} slice position
	 */
	private static double[] computeSlicePosition(double[] origin, int pos, 
	                                             double resampleScale, MPRPLANE plane) 
	{
		double[] slicePosition = new double[3];
		// Example: spacing 0.1, 0.1 and 1.0 gives a scale of 2.5, so pos 50 shifts the plane by 50
		// / 2.5 = 20 along the plane's normal axis.
		double offset = pos / resampleScale;
		
		switch (plane) 
		{
			case ZY:
				slicePosition[0] = kahanAdd(origin[0], offset);
				slicePosition[1] = origin[1];
				slicePosition[2] = origin[2];
				break;
			
			case XZ:
				slicePosition[0] = origin[0];
				slicePosition[1] = kahanAdd(origin[1], offset);
				slicePosition[2] = origin[2];
				break;
			
			case XY:
				slicePosition[0] = origin[0];
				slicePosition[1] = origin[1];
				slicePosition[2] = kahanAdd(origin[2], offset);
				break;
		}
		
		return slicePosition;
		
	}
	
	/**
	 * Adds {@code value} to {@code sum} in Kahan style.
	 * 
	 * <p>The compensation term is computed but not carried over, so the result
	 * equals {@code sum + value}.</p>
	 * 
	 * @param sum Current sum
	 * @param value Value to add
	 * @return Sum
	 */
	private static double kahanAdd(double sum, double value) 
	{
		double c = 0.0;
		double y = value - c;
		double t = sum + y;
		c = (t - sum) - y;
		return t;
	}
	
	/**
	 * Apply Gram-Schmidt orthogonalization to ensure matrix is orthonormal.
	 * 
	 * @param mat Transformation matrix to orthogonalize (modified in-place)
	 */
	private static void gramSchmidtOrthogonalize(vtkMatrix4x4 mat) 
	{
		// Extract column vectors (3D components)
		double[] v1 = {mat.GetElement(0, 0), mat.GetElement(1, 0), mat.GetElement(2, 0)};
		double[] v2 = {mat.GetElement(0, 1), mat.GetElement(1, 1), mat.GetElement(2, 1)};
		double[] v3 = {mat.GetElement(0, 2), mat.GetElement(1, 2), mat.GetElement(2, 2)};
		
		// Normalize v1
		normalize(v1);
		
		// Orthogonalize v2 with respect to v1
		// v2 = v2 - (v2 . v1) * v1
		double dot_v2_v1 = dot(v2, v1);
		subtract(v2, scale(v1, dot_v2_v1));
		normalize(v2);
		
		// Orthogonalize v3 with respect to v1 and v2
		// v3 = v3 - (v3 . v1) * v1 - (v3 . v2) * v2
		double dot_v3_v1 = dot(v3, v1);
		double dot_v3_v2 = dot(v3, v2);
		subtract(v3, scale(v1, dot_v3_v1));
		subtract(v3, scale(v2, dot_v3_v2));
		normalize(v3);
		
		// Write back to matrix columns 0..2; translation column 3 is left unchanged
		for (int i = 0; i < 3; i++) 
		{
			mat.SetElement(i, 0, v1[i]);
			mat.SetElement(i, 1, v2[i]);
			mat.SetElement(i, 2, v3[i]);
		}
		
		mat.Modified();
	}
	
	/**
	 * Compute dot product of two 3D vectors.
	 */
	private static double dot(double[] a, double[] b) 
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
	
	/**
	 * Normalize a 3D vector to unit length.
	 */
	private static void normalize(double[] v) 
	{
		double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// Vectors at or below length 1e-10 are left as they are rather than divided by nearly
		// zero.
		if (len > 1e-10) 
		{
			v[0] /= len;
			v[1] /= len;
			v[2] /= len;
		}
	}
	
	/**
	 * Scale a 3D vector by a scalar (returns new array).
	 */
	private static double[] scale(double[] v, double s) 
	{
		return new double[]{v[0] * s, v[1] * s, v[2] * s};
	}
	
	/**
	 * Subtract vector b from vector a (modifies a in-place).
	 */
	private static void subtract(double[] a, double[] b) 
	{
		a[0] -= b[0];
		a[1] -= b[1];
		a[2] -= b[2];
	}
	
	/**
	 * Check if a matrix is orthonormal.
	 * 
	 * A matrix is orthonormal if:
	 * 1. Column vectors are orthogonal to each other (dot products = 0)
	 * 2. Column vectors are unit length (magnitudes = 1)
	 * 
	 * @param mat Matrix to check
	 * @return true if matrix is orthonormal within epsilon tolerance (1e-6)
	 */
	private static boolean isOrthogonal(vtkMatrix4x4 mat) 
	{
		double[] v1 = {mat.GetElement(0, 0), mat.GetElement(1, 0), mat.GetElement(2, 0)};
		double[] v2 = {mat.GetElement(0, 1), mat.GetElement(1, 1), mat.GetElement(2, 1)};
		double[] v3 = {mat.GetElement(0, 2), mat.GetElement(1, 2), mat.GetElement(2, 2)};
		
		double EPSILON = 1e-6;
		
		// Check orthogonality
		if (Math.abs(dot(v1, v2)) > EPSILON) return false;
		if (Math.abs(dot(v2, v3)) > EPSILON) return false;
		if (Math.abs(dot(v3, v1)) > EPSILON) return false;
		
		// Check unit length
		if (Math.abs(dot(v1, v1) - 1.0) > EPSILON) return false;
		if (Math.abs(dot(v2, v2) - 1.0) > EPSILON) return false;
		if (Math.abs(dot(v3, v3) - 1.0) > EPSILON) return false;
		
		return true;
	}

	// =================================================================================================================
	// Transform (Matrix for RCC,LCC,RMLO,LMLO,RAP,LAP)
	// =================================================================================================================
	protected static vtkMatrix4x4 getMetrix(MGViewPosition type, MPRPLANE plane) 
	{
		switch (type) 
		{
			case RCC:
				return getMetrix_rcc(plane);
			case LCC:
				return getMetrix_lcc(plane);
			case RMLO:
				return getMetrix_rmlo(plane);
			case LMLO:
				return getMetrix_lmlo(plane);
			case RAP:
				return getMetrix_rap(plane);
			case LAP:
				return getMetrix_lap(plane);
			default:
				return getMetrix_undefined(plane);
		}
	}

	protected static vtkMatrix4x4 getMetrix_rcc(MPRPLANE plane) 
	{
		// The 16 values are row-major. Each 3x3 block has exactly one ±1 per row and column, and
		// column 3 is zero until createTransformMatrix fills in the translation.
		double xyElements[] = { -1, 0, 0, 0,
								0, 1, 0, 0, 
								0, 0, -1, 0, 
								0, 0, 0, 1 };

		double zxElements[] = { -1, 0, 0, 0,
								0, 0, 1, 0,
								0, 1, 0, 0,
								0, 0, 0, 1 };

		double yzElements[] = {  0, 0, -1, 0,
								 0, 1, 0, 0,
								 1, 0, 0, 0,
								 0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		
		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}

	protected static vtkMatrix4x4 getMetrix_lcc(MPRPLANE plane)
	{
		double xyElements[] =   { 1, 0, 0, 0,
								  0, 1, 0, 0, 
								  0, 0, 1, 0,
								  0, 0, 0, 1 };

		double zxElements[] = 	{ 1, 0, 0, 0,
					 	          0, 0, 1, 0,
						          0, -1, 0, 0, 
						          0, 0, 0, 1 };

		double yzElements[] = 	{ 0, 0, 1, 0,
							      0, 1, 0, 0,
						          -1, 0, 0, 0,
						          0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();
		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}

	protected static vtkMatrix4x4 getMetrix_rmlo(MPRPLANE plane)
	{
		double xyElements[] = { -1, 0, 0, 0,
								0, 1, 0, 0, 
								0, 0, 1, 0, 
								0, 0, 0, 1 };

		double xzElements[] = { -1, 0, 0, 0,
								0, 0, 1, 0,
								0, 1, 0, 0,
								0, 0, 0, 1 };

		double zyElements[] = { 0, 0, 1, 0,
								0, 1, 0, 0,
								-1, 0, 0, 0,
								0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(zyElements);
				break;
			case XZ:
				returnMat.DeepCopy(xzElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}
		
		return returnMat;
	}

	protected static vtkMatrix4x4 getMetrix_lmlo(MPRPLANE plane)
	{
		double xyElements[] = { 1, 0, 0, 0,
								0, 1, 0, 0, 
								0, 0, 1, 0,
								0, 0, 0, 1 };

		double xzElements[] = { 1, 0, 0, 0,
								0, 0, -1, 0,
								0, -1, 0, 0,
								0, 0, 0, 1 };

		double zyElements[] = { 0, 0, 1, 0,
								0, 1, 0, 0,
								1, 0, 0, 0,
								0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(zyElements);
				break;
			case XZ:
				returnMat.DeepCopy(xzElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}
				
		return returnMat;
	}

	protected static vtkMatrix4x4 getMetrix_rap(MPRPLANE plane) {
		// RAP (Right Anterior-Posterior)
		double xyElements[] = { -1, 0, 0, 0,
								0, 1, 0, 0, 
								0, 0, 1, 0, 
								0, 0, 0, 1 };

		double xzElements[] = { -1, 0, 0, 0,
								0, 0, 1, 0,
								0, -1, 0, 0,
								0, 0, 0, 1 };

		double zyElements[] = { 0, 0, 1, 0,
								0, 1, 0, 0,
								-1, 0, 0, 0,
								0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(zyElements);
				break;
			case XZ:
				returnMat.DeepCopy(xzElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}
		
		return returnMat;
	}

	protected static vtkMatrix4x4 getMetrix_lap(MPRPLANE plane) {
		// LAP (Left Anterior-Posterior)
		double xyElements[] = { 1, 0, 0, 0,
								0, 1, 0, 0, 
								0, 0, 1, 0,
								0, 0, 0, 1 };

		double xzElements[] = { 1, 0, 0, 0,
								0, 0, 1, 0,
								0, 1, 0, 0,
								0, 0, 0, 1 };

		double zyElements[] = { 0, 0, -1, 0,
								0, 1, 0, 0,
								1, 0, 0, 0,
								0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(zyElements);
				break;
			case XZ:
				returnMat.DeepCopy(xzElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}
		
		return returnMat;
	}

	protected static vtkMatrix4x4 getMetrix_undefined(MPRPLANE plane) {
		// Undefined (unknown laterality/view): same matrices as LAP
		double xyElements[] = {  1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double zxElements[] = {  1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, 1, 0, 0,
								 0, 0, 0, 1 };

		double yzElements[] = {  0, 0, -1, 0,
							     0, 1, 0, 0,
							     1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}
	
	// =================================================================================================================
	// Transform (Matrix for RCC,LCC,RMLO,LMLO,RAP,LAP) : for Making Buffered-image-mask
	// =================================================================================================================
	protected static vtkMatrix4x4 getMaskMetrix(MGViewPosition type, MPRPLANE plane) 
	{
		switch (type) 
		{
			case RCC:
				return getMaskMetrix_rcc(plane);
			case LCC:
				return getMaskMetrix_lcc(plane);
			case RMLO:
				return getMaskMetrix_rmlo(plane);
			case LMLO:
				return getMaskMetrix_lmlo(plane);
			case RAP:
				return getMaskMetrix_rap(plane);
			case LAP:
				return getMaskMetrix_lap(plane);
			default:
				// There is no undefined mask table, so undefined and other positions reuse the
				// slice matrix.
				return getMetrix_undefined(plane);
		}
	}

	protected static vtkMatrix4x4 getMaskMetrix_rcc(MPRPLANE plane) 
	{
		double xyElements[] = {  -1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double zxElements[] = {  -1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, 1, 0, 0,
								 0, 0, 0, 1 };

		double yzElements[] = {  0, 0, -1, 0,
							     0, 1, 0, 0,
							     1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}

	protected static vtkMatrix4x4 getMaskMetrix_lcc(MPRPLANE plane)
	{
		double xyElements[] = {  1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double zxElements[] = {  1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, -1, 0, 0,
								 0, 0, 0, 1 };

		double yzElements[] = {  0, 0, -1, 0,
							     0, 1, 0, 0,
							     1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}

	protected static vtkMatrix4x4 getMaskMetrix_rmlo(MPRPLANE plane)
	{
		double xyElements[] = {  -1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double xzElements[] = {  -1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, 1, 0, 0,
								 0, 0, 0, 1 };

		double zyElements[] = {  0, 0, 1, 0,
							     0, 1, 0, 0,
							     1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(zyElements);
				break;
			case XZ:
				returnMat.DeepCopy(xzElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}
		
		return returnMat;
	}

	protected static vtkMatrix4x4 getMaskMetrix_lmlo(MPRPLANE plane)
	{
		double xyElements[] = {  1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double xzElements[] = {  1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, -1, 0, 0,
								 0, 0, 0, 1 };

		double zyElements[] = {  0, 0, 1, 0,
							     0, 1, 0, 0,
							     1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(zyElements);
				break;
			case XZ:
				returnMat.DeepCopy(xzElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}
				
		return returnMat;
	}

	protected static vtkMatrix4x4 getMaskMetrix_rap(MPRPLANE plane) 
	{
		// Mask transform for RAP (Right Anterior-Posterior)
		double xyElements[] = {  -1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double zxElements[] = {  -1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, -1, 0, 0,
								 0, 0, 0, 1 };

		double yzElements[] = {  0, 0, 1, 0,
							     0, 1, 0, 0,
							     -1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}

	protected static vtkMatrix4x4 getMaskMetrix_lap(MPRPLANE plane) 
	{
		// Mask transform for LAP (Left Anterior-Posterior)
		double xyElements[] = {  1, 0, 0, 0,
								 0, 1, 0, 0, 
								 0, 0, 1, 0,
								 0, 0, 0, 1 };

		double zxElements[] = {  1, 0, 0, 0,
								 0, 0, 1, 0,
								 0, 1, 0, 0,
								 0, 0, 0, 1 };

		double yzElements[] = {  0, 0, -1, 0,
							     0, 1, 0, 0,
							     1, 0, 0, 0,
							     0, 0, 0, 1 };

		vtkMatrix4x4 returnMat = new vtkMatrix4x4();

		switch(plane) 
		{
			case ZY:
				returnMat.DeepCopy(yzElements);
				break;
			case XZ:
				returnMat.DeepCopy(zxElements);
				break;
			case XY:
				returnMat.DeepCopy(xyElements);
				break;
			default:
				return null;
		}

		return returnMat;
	}

	// =================================================================================================================
	// slice-Function
	// =================================================================================================================
	protected static vtkImageData CreateToolOfCuttingVolume(vtkImageData vol, vtkMatrix4x4 inputMat) 
	{
		if (vol == null) return null;
		if (inputMat == null) return null;
		if (vol == null || vol.GetNumberOfPoints() == 0) return null;
		
		vtkImageResliceToColors toolOfSlice = new vtkImageResliceToColors();
		try 
		{
			toolOfSlice.SetInputData(vol);

			// Set Parameter about resample
			double[] spacing = vol.GetSpacing();
			toolOfSlice.SetOutputSpacing(spacing);
			toolOfSlice.SetResliceAxes(inputMat);
			toolOfSlice.SetOutputDimensionality(2);
			toolOfSlice.SetInterpolationModeToCubic();
			toolOfSlice.SetOutputFormatToRGBA();

			// Voxel values to RGBA slice
			toolOfSlice.Update();
			vtkImageData output = toolOfSlice.GetOutput();

			return output;
		}
		finally 
		{
			toolOfSlice.Delete();
		}
		
	}

	public static vtkImageData sliceMask(vtkImageStencilData mask, vtkImageData vol,
	                                     vtkMatrix4x4 mat, javafx.scene.paint.Color maskColor) 
	{
		if (mask == null) return null;
		if (mat == null) return null;
		if (vol == null || vol.GetNumberOfPoints() == 0) return null;

		// JavaFX colour components are already in 0..1. The opacity of maskColor is ignored, and
		// the mask is drawn fully opaque.
		double[] maskcolor4 = {maskColor.getRed(), maskColor.getGreen(), maskColor.getBlue(), 1.0};
		double[] transparent4 = {0.0, 0.0, 0.0, 0.0};
		vtkImageStencil imgstenc = new vtkImageStencil();
		vtkImageReslice slice = new vtkImageReslice();
		vtkLookupTable table = new vtkLookupTable();
		vtkImageResliceToColors slicecolor = new vtkImageResliceToColors();
		try 
		{
			// Apply stencil to volume
			imgstenc.SetInputData(vol);
			imgstenc.SetStencilData(mask);
			// With the stencil not reversed, voxels inside the mask keep their value and those
			// outside become 0.
			imgstenc.ReverseStencilOff();
			imgstenc.SetBackgroundColor(0.0, 0.0, 0.0, 0.0);

			// Set Parameter about resample
			slice.SetInputConnection(imgstenc.GetOutputPort());
			// The output spacing comes from the stencil rather than the volume. Both match when
			// the stencil was built by addPolydata2Volume.
			double[] spacing = mask.GetSpacing();
			slice.SetOutputSpacing(spacing);
			slice.SetResliceAxes(mat);
			slice.SetOutputDimensionality(2);
			slice.SetInterpolationModeToLinear();
			slice.GenerateStencilOutputOn();

			// Set LookUpTable
			table.SetRange(0.0, 1.0);
			table.SetRampToLinear();
			// Build runs first so the explicit entries below replace the generated ramp. Entry 0
			// is transparent, so value 0 (outside the mask, or a zero voxel inside it) stays
			// clear. Every higher entry is the mask colour, and values above 1.0 map to the last
			// entry.
			table.Build();
			table.SetTableValue(0, transparent4);
			for (int n = 1; n < table.GetNumberOfTableValues(); n++) 
			{
				table.SetTableValue(n, maskcolor4);
			}

			// Mask Extraction
			slicecolor.SetLookupTable(table);
			slicecolor.SetOutputFormatToRGBA();
			slicecolor.SetInputConnection(slice.GetOutputPort());
			// The reslice stencil marks pixels that fell outside the input. These pixels get the
			// transparent background instead of a lookup colour.
			slicecolor.SetStencilData(slice.GetStencilOutput());
			slicecolor.SetBackgroundColor(0.0, 0.0, 0.0, 0.0);

			// Voxel values to RGBA slice
			slicecolor.Update();
			vtkImageData output = slicecolor.GetOutput();

			return output;
		}
		finally 
		{
			imgstenc.Delete();
			slice.Delete();
			table.Delete();
			slicecolor.Delete();
		}
		
	}

	public static vtkImageData sliceImage(vtkImageData vol, vtkMatrix4x4 mat) 
	{
		return Vtk3DUtil.CreateToolOfCuttingVolume(vol, mat);
	}

	public static BufferedImage vtkImageData2BufferedImage(vtkImageData img, vtkImageData vol) 
	{
		if (vol == null || img == null) 
		{
			log.warn("[VTK Safety] vtkImageData is null (vol={}, img={})", vol, img);
			return null;
		}
		
		BufferedImage bi = null;
		double[] volSpacing;
		
		// Safe wrapper for GetSpacing()
		try 
		{
			volSpacing = vol.GetSpacing();
			if (volSpacing == null || volSpacing.length < 3) 
			{
				log.error("[VTK Safety] Invalid spacing array");
				return null;
			}
		} 
		catch (Throwable e) 
		{
			log.error("[VTK Safety] Failed to get spacing (vtkId may be 0): {}", e.getMessage(), e);
			return null;
		}

		// Resampling Image Data for one-to-one matching
		try 
		{
			double resampleScale = getResampleScale(volSpacing[0], volSpacing[1], volSpacing[2]);
			vtkImageResample resample = new vtkImageResample();
			resample.SetInputData(img);
			// The factors bring the slice to a uniform grid. Example: spacing 0.1, 0.1, 1.0 with
			// scale 2.5 gives factors 0.25, 0.25 and 2.5.
			resample.SetAxisMagnificationFactor(0, volSpacing[0] * resampleScale);
			resample.SetAxisMagnificationFactor(1, volSpacing[1] * resampleScale);
			resample.SetAxisMagnificationFactor(2, volSpacing[2] * resampleScale);
			resample.Update();
			vtkImageData changedImg = resample.GetOutput();
			// After resampling, each pixel is one output unit, so the BufferedImage maps pixel for
			// pixel.
			changedImg.SetSpacing(1.0, 1.0, 1.0);

			int[] dims = changedImg.GetDimensions();
			vtkPointData pointData = changedImg.GetPointData();
			vtkDataArray data = pointData.GetScalars();

			if (data == null || data.GetNumberOfTuples() == 0) 
			{
				return null;
			}

			if (data instanceof vtkIntArray) 
			{
				int[] array = ((vtkIntArray) data).GetJavaArray();
				bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_INT_RGB);
				bi.getRaster().setDataElements(0, 0, dims[0], dims[1], array);
			} 
			else if (data instanceof vtkUnsignedCharArray) 
			{
				byte[] array = ((vtkUnsignedCharArray) data).GetJavaArray();
				// The image type is chosen from the bytes per pixel: 3 gives BGR, 4 gives ABGR,
				// and any other count gives gray.
				if (array.length == (dims[0] * dims[1] * 3)) 
				{
					bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_3BYTE_BGR);
				} 
				else if (array.length == (dims[0] * dims[1] * 4)) 
				{
					bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_4BYTE_ABGR);
				} 
				else 
				{
					bi = new BufferedImage(dims[0], dims[1], BufferedImage.TYPE_BYTE_GRAY);
				}
				bi.getRaster().setDataElements(0, 0, dims[0], dims[1], array);
			} 
			else 
			{
				log.warn("Not supported. Not implemented yet");
				return null;
			}

			data.Delete();
			pointData.Delete();

			img.Delete();
			
			return bi;
		}
		catch (Throwable e)
		{
			log.error("[VTK Safety] Failed to convert vtkImageData to BufferedImage (vtkId may be 0): {}", e.getMessage(), e);
			return null;
		}
		
	}

	// =================================================================================================================
	// main-Panel Coordinate Change of type for MammouS
	// =================================================================================================================	
	public static double[] convertFromMammouS(MGViewPosition type, double[] pt, double[] volumeBound) 
	{
		// volCenter is half the extent, not the midpoint of the bounds, so it ignores the minimum
		// bounds. Example: x bounds 10..110 give 50, not 60.
		double[] volCenter = { (volumeBound[1] - volumeBound[0]) * 0.5, 
				               (volumeBound[3] - volumeBound[2]) * 0.5, 
				               (volumeBound[5] - volumeBound[4]) * 0.5 };			              
				
		double[] volSize = { (volumeBound[1] - volumeBound[0]), 
							 (volumeBound[3] - volumeBound[2]), 
							 (volumeBound[5] - volumeBound[4]) };
							  
		double[] resultPos = new double[3];		

		// LAP skips the centre offset on X and Z. Every other type, Undefined included, is shifted
		// by half the size.
		if(type == MGViewPosition.LAP)
		{
			resultPos[0] = pt[0];
		}
		else
		{
			resultPos[0] = pt[0] + volCenter[0];	
		}
				
		// Input Y and Z are swapped here: output Y comes from pt[2], and output Z from pt[1]
		// below.
		resultPos[1] = pt[2];
		
		if(type == MGViewPosition.LAP)
		{
			resultPos[2] = pt[1];
		}
		else
		{
			resultPos[2] = pt[1] + volCenter[2];
		}

		// Radial flipping Case														
		if(type == MGViewPosition.RAP || type == MGViewPosition.RMLO || type == MGViewPosition.RCC)
		{
			// Example: size 100 and pt x = 10 give 60 after the offset, and then 100 - 60 = 40 for
			// RAP, RMLO and RCC.
			resultPos[0] = volSize[0] - resultPos[0];
		} 

		// Vertical flipping Case
		if( type == MGViewPosition.RAP ||  type == MGViewPosition.LAP  ||  type == MGViewPosition.RMLO 
			|| type == MGViewPosition.LMLO || type == MGViewPosition.RCC || type == MGViewPosition.LCC )
		{
			// Every type except Undefined is mirrored on Y.
			resultPos[1] = volSize[1] - resultPos[1];
		}
				
		 // CoronalFlipping Case
		 if( type == MGViewPosition.RMLO || type == MGViewPosition.LAP || type == MGViewPosition.RCC) 
		 {
		 	resultPos[2] = volSize[2] - resultPos[2];
		 }
		 
		 log.trace("[VTK] convertFromMammouS 소스 좌표: {},{},{} → 변환: {},{},{}", 
	                pt[0], pt[1], pt[2], resultPos[0], resultPos[1], resultPos[2]);
		 return resultPos;
	}

	// =================================================================================================================
	// vtk <-> java api function
	// =================================================================================================================
	public static Image convert(vtkImageData imgdata) 
	{
		// With assertions off, a null argument returns null.
		assert (imgdata != null);
		if(imgdata == null) return null;
		
		// The image is encoded to PNG in memory and decoded by ImageIO. The bytes are copied into
		// a Java array before the writer and its result are deleted.
		vtkPNGWriter writer = new vtkPNGWriter();
		vtkUnsignedCharArray result = null;

		try {
			writer.SetInputData(imgdata);
			writer.SetWriteToMemory(1);
			writer.Write();
			result = writer.GetResult();
			byte[] ret_ja = result.GetJavaArray();

			InputStream is = new ByteArrayInputStream(ret_ja);
			try 
			{
				BufferedImage newBi = ImageIO.read(is);
				return SwingFXUtils.toFXImage(newBi, null);
			} 
			catch (IOException e) 
			{
				log.warn("vtkImageData to JavaFX Image conversion failed: {}", e.getMessage(), e);
			}
			
		}
		finally 
		{
			if (writer != null) 
			{
				writer.Delete();
			}
			
			if (result != null) 
			{
				result.Delete();
			}
			
		}

		return null;
	}

	public static vtkImageData convert(BufferedImage img) 
	{
		// convert block
		if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) 
		{
			return convert_gray(img);
		} 
		else if (img.getType() == BufferedImage.TYPE_4BYTE_ABGR) 
		{
			return convert_abgr(img);
		} 
		else 
		{
			return null;
		}
		
	}

	private static vtkImageData convert_gray(BufferedImage img) 
	{
		if (img.getType() != BufferedImage.TYPE_BYTE_GRAY) 
		{
			log.warn("BufferedImage -> vtkImageData : only gray implemented. color not implemented yet");
			return null;
		}

		int w = img.getWidth();
		int h = img.getHeight();

		Raster rasterSource = img.getRaster();
		int[] px = new int[1];
		byte[] pxd = new byte[w * h];

		for (int y = 0; y < h; y++) 
		{
			for (int x = 0; x < w; x++) 
			{
				px = rasterSource.getPixel(x, y, px);
				pxd[(y * w) + x] = (byte) px[0];
			}
		}

		vtkUnsignedCharArray pxdata = new vtkUnsignedCharArray();

		// The vtkImageData keeps its own reference to pxdata through SetScalars, so deleting the
		// Java wrapper in finally does not drop the scalars.
		try 
		{
			pxdata.SetJavaArray(pxd);

			vtkImageData data = new vtkImageData();
			data.GetPointData().SetScalars(pxdata);
			data.SetDimensions(w, h, 1);
			data.SetExtent(0, w - 1, 0, h - 1, 0, 0);

			return data;
		} 
		finally 
		{
			if (pxdata != null) 
			{
				pxdata.Delete();				
			}
			
		}

	}

	private static vtkImageData convert_abgr(BufferedImage img) 
	{
		if (img.getType() != BufferedImage.TYPE_4BYTE_ABGR) 
		{
			log.warn("BufferedImage -> vtkImageData : only gray implemented. color not implemented yet");
			return null;
		}

		int w = img.getWidth();
		int h = img.getHeight();
		Raster rasterSource = img.getRaster();

		int[] px = new int[4];
		// The size is computed in int arithmetic, so w * h * 4 must stay below Integer.MAX_VALUE.
		byte[] pxd = new byte[w * h * 4];

		for (int y = 0; y < h; y++) 
		{
			for (int x = 0; x < w; x++) 
			{
				// getPixel returns the bands of a TYPE_4BYTE_ABGR raster as R, G, B, A. The writes
				// below store them in that order, as VTK reads RGBA.
				px = rasterSource.getPixel(x, y, px);
				pxd[((y * w) + x) * 4 + 0] = (byte) px[0];
				pxd[((y * w) + x) * 4 + 1] = (byte) px[1];
				pxd[((y * w) + x) * 4 + 2] = (byte) px[2];
				pxd[((y * w) + x) * 4 + 3] = (byte) px[3];
			}
		}

		vtkUnsignedCharArray pxdata = new vtkUnsignedCharArray();
		
		try 
		{
			pxdata.SetNumberOfComponents(4);
			pxdata.SetJavaArray(pxd);

			vtkImageData data = new vtkImageData();
			data.AllocateScalars(VTK_UNSIGNED_CHAR, 4);
			data.GetPointData().SetScalars(pxdata);
			data.SetDimensions(w, h, 1);
			data.SetExtent(0, w - 1, 0, h - 1, 0, 0);

			return data;
		} 
		finally 
		{
			if (pxdata != null) 
			{
				pxdata.Delete();
			}
			
		}
		
	}

	// =================================================================================================================
	static BufferedImage deepCopy(BufferedImage bi) 
	{
		ColorModel cm = bi.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = bi.copyData(null);
		return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
	}

	// =================================================================================================================
	// Local Skin segmentation - PolyData Function
	// =================================================================================================================
	public static vtkAlgorithmOutput createRuledSurface(Map<Double, List<Point>> input) 
	{
		// TreeMap orders the contours by ascending z, so each line is added next to its z
		// neighbour. The ruled surface joins consecutive lines.
		TreeMap<Double, List<Point>> data = new TreeMap<>();
		data.putAll(input);
		input = null;
		
		System.gc();

		vtkPoints points = new vtkPoints();
		vtkCellArray lines = new vtkCellArray();
		vtkPolyData polydata = null;
		
		try 
		{
			// Step 2 : Create Line from Point
			Iterator<Double> keys = data.keySet().iterator();
			while (keys.hasNext()) 
			{
				Double z = keys.next();
				List<Point> pts = data.get(z);

				vtkLine oneline = new vtkLine();
				try 
				{
					int nMaxSize = pts.size();

					for (int n = 0; n < nMaxSize; n++) 
					{
						int ptID = (int) points.InsertNextPoint(pts.get(n).x, pts.get(n).y, z);
						oneline.GetPointIds().InsertNextId(ptID);
					}

					lines.InsertNextCell(oneline);
				}
				finally 
				{
					if (oneline != null) 
					{
						oneline.Delete();
					}
					
				}
				
			}

			polydata = new vtkPolyData();
			polydata.SetPoints(points);
			polydata.SetLines(lines);

			// Step 3 : Create Ruled Surface
			vtkRuledSurfaceFilter ruledSurfaceFilter = new vtkRuledSurfaceFilter();
			ruledSurfaceFilter.SetInputData(polydata);
			ruledSurfaceFilter.SetResolution(10, 10);
			ruledSurfaceFilter.SetRuledModeToResample();

			// The filter is not updated here. The consumer of the port, such as the STL writer,
			// runs it.
			return ruledSurfaceFilter.GetOutputPort();
			
		}
		finally 
		{
			if (points != null) points.Delete();
			if (lines != null) lines.Delete();
			if (polydata != null) polydata.Delete();
		}
		
	}

	public static boolean createRuledSurface(Map<Double, List<Point>> input, String stlPath) 
	{
		vtkSTLWriter stlWriter = new vtkSTLWriter();
		
		try 
		{
			stlWriter.SetFileTypeToBinary();
			stlWriter.SetFileName(stlPath);
			stlWriter.SetInputConnection(Vtk3DUtil.createRuledSurface(input));

			// Only a return value of 1 from Write counts as success.
			return stlWriter.Write() == 1 ? true : false;
		}
		finally 
		{
			if (stlWriter != null) 
			{
				stlWriter.Delete();
			}
			
		}
		
	}

	public static vtkImageStencilData addPolydata2Volume(vtkPolyData polydata, vtkImageData volume) 
	{
		if (polydata == null) 
		{
			log.warn("addPolydata2Volume failed : polydata is null");
			return null;
		}
		if (volume == null) 
		{
			log.warn("addPolydata2Volume failed : volume is null");
			return null;
		}

		TimeSpan ts = TimeSpan.start("addPolydata2Volume");
		vtkPolyDataToImageStencil pol2stenc = new vtkPolyDataToImageStencil();
		
		try 
		{
			// The stencil takes its origin, extent and spacing from the volume, so it lines up
			// voxel for voxel with the volume in sliceMask.
			pol2stenc.SetTolerance(0);
			pol2stenc.SetInputData(polydata);
			pol2stenc.SetOutputOrigin(volume.GetOrigin());
			pol2stenc.SetOutputSpacing(1.0, 1.0, 1.0);
			pol2stenc.SetOutputSpacing(volume.GetSpacing());
			pol2stenc.SetOutputWholeExtent(volume.GetExtent());
			pol2stenc.SetInformationInput(volume);
			pol2stenc.Update();
			ts.elapsed("make stencil");
			ts.end();

			return pol2stenc.GetOutput();
			
		}
		finally 
		{
			pol2stenc.Delete();
		}
		
	}

	public static vtkPolyData makeNipple() 
	{
		vtkCylinderSource base = new vtkCylinderSource();
		vtkCylinderSource nipple = new vtkCylinderSource();
		vtkTransform trans = new vtkTransform();
		vtkTransformFilter trfilter = new vtkTransformFilter();
		vtkAppendPolyData append = new vtkAppendPolyData();
		vtkCleanPolyData clean = new vtkCleanPolyData();
		vtkPolyDataNormals normal = new vtkPolyDataNormals();

		try 
		{
			base.SetRadius(5.0);
			base.SetHeight(0.07);
			base.SetResolution(20);
			base.CappingOn();

			nipple.SetRadius(2.0);
			nipple.SetHeight(2.0);
			nipple.SetResolution(20);
			nipple.CappingOn();

			// Cylinders are centred on the origin along Y. Lifting the nipple by (2.0 + 0.07) / 2
			// = 1.035 puts its bottom cap on the top face of the base.
			trans.Translate(0, (nipple.GetHeight() + base.GetHeight()) / 2f, 0);
			trfilter.SetInputConnection(nipple.GetOutputPort());
			trfilter.SetTransform(trans);
			trfilter.Update();

			append.AddInputConnection(base.GetOutputPort());
			append.AddInputConnection(trfilter.GetOutputPort());

			// Clean merges coincident points of the two cylinders before normals are computed.
			clean.SetInputConnection(append.GetOutputPort());
			normal.SetInputConnection(clean.GetOutputPort());
			normal.Update();
			
			return normal.GetOutput();
			
		}
		finally 
		{
			if (base != null) base.Delete();
			if (nipple != null ) nipple.Delete();
			if (trans != null) trans.Delete();
			if (trfilter != null) trfilter.Delete();
			if (append != null) append.Delete();
			if (clean != null) clean.Delete();
			if (normal != null) normal.Delete();
		}
		
	}
	
	public static double[] str2point3d(String pt3dString) 
	{
		assert (!pt3dString.isBlank());
		if (pt3dString.isBlank()) return null;
		
		// Quotes are stripped, then only the first three comma fields are read. Extra fields are
		// ignored, and fewer than three return null. A null string throws.
		pt3dString = pt3dString.replace("\"", "");	

		String[] splits = pt3dString.split(","); 
		assert (splits.length >= 3);
		if (splits.length < 3) return null;

		double[] pt = new double[3];
		
		try 
		{	            
			pt[0] = NumberUtil.safeCastDouble(splits[0]);
			pt[1] = NumberUtil.safeCastDouble(splits[1]);  
			pt[2] = NumberUtil.safeCastDouble(splits[2]);  
			
			return pt;
		}
		catch(NumberFormatException e)
        {
            log.warn("str2point3d parseDouble failed (invalid number format): {}", e.getMessage());                        
        }
		catch(Exception e)
        {
            log.warn("str2point3d parseDouble failed (unexpected error): {}", e.getMessage(), e);                        
        }
		
		return null;
		
	}

	public static String point3d2str(double[] pt3d) 
	{
		if (pt3d != null && pt3d.length == 3) 
		{
			assert (pt3d != null && pt3d.length == 3);
			// %f rounds to six decimals, so 1.23456789 is stored as 1.234568.
			return String.format("%f,%f,%f", pt3d[0], pt3d[1], pt3d[2]);
		}
		return "";
	}	

	public static double[] str2bound(String boundString) 
	{
		assert (!boundString.isBlank());
		if (boundString.isBlank()) return null;
		
		boundString = boundString.replace("\"", "");

		String[] splits = boundString.split(",");
		assert (splits.length >= 6);	// xmin,xmax,ymin,ymax,zmin,zmax
		if (splits.length < 6) return null;
		
		double[] bound = new double[6];
		
		try 
		{	            
			// Only the first six fields are read. The assertion message on the line above gives
			// their order.
			for(int n = 0; n < 6; n++)
			{
				bound[n] = NumberUtil.safeCastDouble(splits[n]);
			}
			
			return bound;
		}			
		catch(NumberFormatException e)
        {
            log.warn("str2bound parseDouble failed (invalid number format): {}", e.getMessage());                        
        }
		catch(Exception e)
        {
            log.warn("str2bound parseDouble failed (unexpected error): {}", e.getMessage(), e);                        
        }
		
		return null;
		
	}

	public static String bound2str(double[] bound) 
	{
		if (bound != null && bound.length == 6) 
		{
			assert (bound != null && bound.length == 6);
			// %f rounds each bound to six decimal places.
			return String.format("%f,%f,%f,%f,%f,%f", bound[0], bound[1], bound[2],
					bound[3], bound[4], bound[5]);
		}
		return "";
	}

	public static MGViewPosition getmgViewPosition(String imageLaterality, String viewPosition) 
	{
		if (imageLaterality == null || viewPosition == null) 
		{
			return MGViewPosition.Undefined;
		}

		// Upper-casing first lets lower-case DICOM values match.
		imageLaterality = imageLaterality.toUpperCase();
		viewPosition = viewPosition.toUpperCase();

		// Check Left breast (L without R)
		if (imageLaterality.contains("L") && !imageLaterality.contains("R")) 
		{
			// The checks run in the order CC, MLO, AP, so a value containing more than one of
			// these takes the first match.
			if (viewPosition.contains("CC")) return MGViewPosition.LCC;
			if (viewPosition.contains("MLO")) return MGViewPosition.LMLO;
			if (viewPosition.contains("AP")) return MGViewPosition.LAP;
		}
		
		// Check Right breast (R without L)
		if (imageLaterality.contains("R") && !imageLaterality.contains("L")) 
		{
			if (viewPosition.contains("CC")) return MGViewPosition.RCC;
			if (viewPosition.contains("MLO")) return MGViewPosition.RMLO;
			if (viewPosition.contains("AP")) return MGViewPosition.RAP;
		}
		
		// If laterality contains both L and R, or neither, mark as undefined
		return MGViewPosition.Undefined;
		
	}

	public static MGViewPosition getmgViewPosition(DcmDataSet ds) 
	{
		if (ds == null) return MGViewPosition.Undefined;
		
		// Check SecondaryCaptureImageStorage (1.2.840.10008.5.1.4.1.1.7) - not a mammography view
		String sopClassUid = ds.findValue("SOPClassUID", "");
		if ("1.2.840.10008.5.1.4.1.1.7".equals(sopClassUid)) 
		{
			return MGViewPosition.Undefined;
		}
		
		String laterality = ds.findImageLaterality();
		String position = ds.findViewPosition();
		return getmgViewPosition(laterality, position);
		
	}

	/**
	 * Calculate resample scale as 3 / (pixelspacing_x + pixelspacing_y + sliceThickness),
	 * or 1.0 if the sum is not positive.
	 * 
	 * @param pixelspacing_x DICOM PixelSpacing[0]
	 * @param pixelspacing_y DICOM PixelSpacing[1]  
	 * @param sliceThickness DICOM SliceThickness
	 * @return Resample scale factor
	 * @deprecated Use {@link #getResampleScale_Adaptive(double[], int[], long, double)} instead.
	 */
	@Deprecated
	public static double getResampleScale(double pixelspacing_x, double pixelspacing_y, double sliceThickness) 
	{
		// Example: 0.1 + 0.1 + 1.0 = 1.2, giving 3 / 1.2 = 2.5. A zero or negative sum returns
		// 1.0. A NaN sum fails the test and returns NaN.
		double calc = pixelspacing_x + pixelspacing_y + sliceThickness;
		if(calc <= 0.0) return 1.0;
		return (3.0 / calc);
	}

	/**
	 * Adaptive resampling scale calculation with voxel count limit and anisotropy handling.
	 * 
	 * <p><b>Algorithm:</b></p>
	 * <ol>
	 *   <li>Calculate base scale according to the anisotropy ratio of the spacing</li>
	 *   <li>Apply quality factor and clamp to 1.0 (never upscale)</li>
	 *   <li>Apply reduction factor if the estimated voxel count exceeds the limit</li>
	 *   <li>Clamp to [0.1~1.0] range</li>
	 * </ol>
	 * 
	 * @param originalSpacing Original pixel spacing [X, Y, Z] in mm (must be 3 elements)
	 * @param originalDimensions Original volume dimensions [width, height, slices]
	 * @param maxVoxelCount Maximum voxel count
	 * @param qualityFactor Quality multiplier, 1.0 = default
	 * @return Resample scale factors [X_scale, Y_scale, Z_scale], each in range [0.1~1.0]
	 * @throws IllegalArgumentException if arrays are invalid or parameters are not positive
	 */
	public static double[] getResampleScale_Adaptive(double[] originalSpacing, int[] originalDimensions,
	                                                  long maxVoxelCount, double qualityFactor) 
	{
		// Input validation
		if (originalSpacing == null || originalSpacing.length != 3) 
		{
			throw new IllegalArgumentException("originalSpacing must be a 3-element array [X, Y, Z]");
		}
		if (originalDimensions == null || originalDimensions.length != 3) 
		{
			throw new IllegalArgumentException("originalDimensions must be a 3-element array [width, height, slices]");
		}
		
		// Validate spacing values
		for (int i = 0; i < 3; i++) 
		{
			if (originalSpacing[i] <= 0) 
			{
				throw new IllegalArgumentException("originalSpacing[" + i + "] must be positive: " + originalSpacing[i]);
			}
			if (originalDimensions[i] <= 0) 
			{
				throw new IllegalArgumentException("originalDimensions[" + i + "] must be positive: " + originalDimensions[i]);
			}
		}
		
		if (maxVoxelCount <= 0) 
		{
			throw new IllegalArgumentException("maxVoxelCount must be positive: " + maxVoxelCount);
		}
		if (qualityFactor <= 0) 
		{
			throw new IllegalArgumentException("qualityFactor must be positive: " + qualityFactor);
		}
		
		// -- 1. Adaptive base scale calculation --
		
		// Calculate target spacing with anisotropy consideration
		double minSpacing = Math.min(originalSpacing[0], Math.min(originalSpacing[1], originalSpacing[2]));
		double maxSpacing = Math.max(originalSpacing[0], Math.max(originalSpacing[1], originalSpacing[2]));
		double anisotropyRatio = maxSpacing / minSpacing;
		
		double[] baseScale = new double[3];
		
		// The bands test the max/min spacing ratio. Example: spacing 0.1, 0.1, 1.0 gives a ratio
		// of exactly 10, so it takes the moderate branch, not the geometric-mean one.
		if (anisotropyRatio > 10.0) 
		{
			// Extreme anisotropy (>10x): use geometric mean
			double geometricMean = Math.pow(originalSpacing[0] * originalSpacing[1] * originalSpacing[2], 1.0/3.0);
			for (int i = 0; i < 3; i++) 
			{
				baseScale[i] = geometricMean / originalSpacing[i];
			}
		} 
		else if (anisotropyRatio >= 3.0) 
		{
			// Moderate anisotropy (3~10x): weighted mean with Z-axis weight 1.5
			double weightedMean = (originalSpacing[0] + originalSpacing[1] + originalSpacing[2] * 1.5) / (1.0 + 1.0 + 1.5);
			for (int i = 0; i < 3; i++) 
			{
				double weight = (i == 2) ? 1.5 : 1.0;  // Z-axis weight 1.5
				baseScale[i] = weightedMean * weight / originalSpacing[i];
			}
		} 
		else 
		{
			// Near-isotropic (<3x): target 1.5x the minimum spacing
			double conservativeTarget = minSpacing * 1.5;
			for (int i = 0; i < 3; i++) 
			{
				baseScale[i] = conservativeTarget / originalSpacing[i];
			}
		}
		
		// Apply quality factor
		for (int i = 0; i < 3; i++) 
		{
			baseScale[i] *= qualityFactor;
		}
		
		// -- 2. Memory limit enforcement --

		// Clamp to 1.0 only (never exceed original size)
		for (int i = 0; i < 3; i++) 
		{
			// The clamp comes before the voxel estimate, so the estimate never counts upscaled
			// axes.
			baseScale[i] = Math.min(baseScale[i], 1.0);  // Never upscale
		}

		// Check estimated voxel count
		long estimatedVoxelCount = (long)(originalDimensions[0] * baseScale[0]) *
		                           (long)(originalDimensions[1] * baseScale[1]) *
		                           (long)(originalDimensions[2] * baseScale[2]);
		
		// Each axis is truncated to a whole count before multiplying. Example: 2000 x 2000 x 100
		// at scales 1, 1, 0.75 gives 2000 * 2000 * 75 = 300,000,000.
		if (estimatedVoxelCount > maxVoxelCount) 
		{
			// Calculate reduction factor
			double reductionFactor = Math.pow((double)maxVoxelCount / estimatedVoxelCount, 1.0/3.0);
			
			// This test is strictly above 3, while the base-scale band starts at 3 inclusive. A
			// ratio of exactly 3.0 gets the weighted base scale but a uniform reduction.
			if (anisotropyRatio > 3.0) 
			{
				// Anisotropic: X,Y scaled by 0.9x and Z by 1.1x the reduction factor
				baseScale[0] *= (reductionFactor * 0.9);
				baseScale[1] *= (reductionFactor * 0.9);
				baseScale[2] *= (reductionFactor * 1.1);
			} 
			else 
			{
				// Isotropic: uniform reduction
				for (int i = 0; i < 3; i++) 
				{
					baseScale[i] *= reductionFactor;
				}
			}
		}
		
		// Clamp to valid range [0.1~1.0]
		for (int i = 0; i < 3; i++) 
		{
			// The 0.1 floor is applied after the reduction. When a scale would fall below 0.1, the
			// result can still exceed maxVoxelCount.
			baseScale[i] = Math.max(0.1, Math.min(baseScale[i], 1.0));
		}
		
		return baseScale;
	}
	
	/**
	 * Overload with default parameters (78,643,200 voxel limit, quality=1.0).
	 * 
	 * @param originalSpacing Original pixel spacing [X, Y, Z] in mm
	 * @param originalDimensions Original volume dimensions [width, height, slices]
	 * @return Resample scale factors [X_scale, Y_scale, Z_scale]
	 */
	public static double[] getResampleScale_Adaptive(double[] originalSpacing, int[] originalDimensions) 
	{
		return getResampleScale_Adaptive(originalSpacing, originalDimensions, 78_643_200L, 1.0);
	}
	
	/**
	 * Single-value scale for uniform resampling.
	 * 
	 * <p>Returns the X-axis value of the adaptive 3D scales.</p>
	 * 
	 * @param originalSpacing Original pixel spacing [X, Y, Z] in mm
	 * @param originalDimensions Original volume dimensions [width, height, slices]
	 * @return Uniform scale factor
	 */
	public static double getResampleScale_Adaptive_Single(double[] originalSpacing, int[] originalDimensions) 
	{
		double[] scales = getResampleScale_Adaptive(originalSpacing, originalDimensions);
		// Only X is returned. Y and Z can differ, for example 1.0, 1.0, 0.729 for spacing 0.1,
		// 0.1, 1.0.
		return scales[0];  // X-axis scale
	}

}
