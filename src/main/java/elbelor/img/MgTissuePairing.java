package elbelor.img;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;

/**
 * 影像全局 CC/MLO 配对求解（纯算法层）。把每帧已缓存的组织检测结果按水平(laterality)+垂直(viewPosition)配对分组，得每组的联合 {@code ewU/ehU/ohU-min}，供联动缩放直接读取。
 *
 * <ul>
 *   <li><b>分组仅按 水平+垂直</b>：L-CC↔R-CC / L-MLO↔R-MLO；只有 CC/MLO 参与，其他方位不配对。</li>
 *   <li><b>联合框</b>：{@code ewU = max}，{@code ehU = max}，{@code ohU = min}（对组内所有帧）。</li>
 *   <li><b>尺寸单位</b>：同组同 {@link elbelor.cmn.Viewport.PixelSpacingSource Source Category}（PIXEL_SPACING/IMAGER_PIXEL_SPACING/PHYSICAL_DELTA）且 spacing 可信时取物理单位，乘各自 pixelSpacingX；否则退原始像素。</li>
 *   <li><b>辅助帧</b>：放大/斑点压迫等辅助帧（{@link #isAuxiliaryView}）在分组前剔除。</li>
 *   <li><b>任一帧缺 extent</b>→ 整对标记 {@code failed=true}。</li>
 * </ul>
 */
public final class MgTissuePairing{
	/** 放大倍率达到此值即判为辅助帧。*/
	public static final double MAGNIFICATION_THRESHOLD = 1.5;
	/** Secondary Capture 类 SOP Class UID 前缀。*/
	static final String SC_SOP_CLASS_PREFIX = "1.2.840.10008.5.1.4.1.1.7";

	private MgTissuePairing(){}

	/**
	 * The shorter constructor marks the frame as not auxiliary.
	 */
	public record Entry(Object id, String viewKey, String laterality, double[] extent, int ow, int oh, double psx, Viewport.PixelSpacingSource src, boolean auxiliary){
		public Entry(final Object id, final String viewKey, final String laterality, final double[] extent, final int ow, final int oh, final double psx, final Viewport.PixelSpacingSource src){
			this(id, viewKey, laterality, extent, ow, oh, psx, src, false);
		}
	}

	/** 判为辅助帧的视图修饰码（Coding Scheme Designator:Code Value，大写）。*/
	private static final Set<String> AUXILIARY_CODES = Set.of("SNM3:R-102D7", "SRT:R-102D7", "SCT:399055006", "SNM3:R-102D6", "SRT:R-102D6", "SCT:399163009");

	public record TissuePair(double ewu, double ehu, double ohuMin, double unit, boolean failed){
	}

	/**
	 * 判定某帧是否为辅助帧（从 tissue 配对排除）。满足其一即是：
	 * <ul>
	 *   <li>视图修饰码（按 Coding Scheme Designator + Code Value 匹配）在 {@link #AUXILIARY_CODES} 中，或其 meaning 含 "spot compression"/"magnif"；</li>
	 *   <li>放大倍率 ≥ {@value #MAGNIFICATION_THRESHOLD}；</li>
	 *   <li>SOP Class UID 为 Secondary Capture 类。</li>
	 * </ul>
	 * @param magnificationFactor 放大倍率；null 跳过
	 * @param viewModifiers 视图修饰码列表；null 跳过
	 * @param sopClassUid SOP Class UID；null 跳过
	 */
	public static boolean isAuxiliaryView(final Double magnificationFactor, final List<DcmDataSet.ViewModifierCode> viewModifiers, final String sopClassUid){
		if(viewModifiers!=null){
			for(final DcmDataSet.ViewModifierCode c:viewModifiers){
				if(c==null){
					continue;
				}
				// Both parts are upper-cased with Locale.ROOT, so matching ignores case and the
				// default locale.
				final String key = c.scheme().toUpperCase(Locale.ROOT)+":"+c.codeValue().toUpperCase(Locale.ROOT);
				if(AUXILIARY_CODES.contains(key)){
					return true;
				}
				final String meaning = c.meaning().toLowerCase(Locale.ROOT);
				// "magnif" matches both "magnified" and "magnification" wording.
				if(meaning.contains("spot compression")||meaning.contains("magnif")){
					return true;
				}
			}
		}
		if(magnificationFactor!=null&&magnificationFactor>=MAGNIFICATION_THRESHOLD){
			return true;
		}
		if(sopClassUid!=null){
			final String uid = sopClassUid.trim();
			// Requiring a dot after the prefix stops a UID whose last component merely begins with
			// the same digits from matching.
			if(uid.equals(SC_SOP_CLASS_PREFIX)||uid.startsWith(SC_SOP_CLASS_PREFIX+".")){
				return true;
			}
		}
		return false;
	}

	/**
	 * <b>帧级 → viewport 级聚合</b>：该 viewport 任一帧被判辅助即整个 viewport 视为辅助。
	 */
	public static boolean isAuxiliaryViewport(final List<Boolean> frameAuxiliary){
		if(frameAuxiliary!=null){
			for(final Boolean b:frameAuxiliary){
				// Null elements count as not auxiliary.
				if(Boolean.TRUE.equals(b)){
					return true;
				}
			}
		}
		return false;
	}

	/** 归一化到精确视图键（"CC"/"MLO"）；其他返回 null。 */
	public static String exactViewKey(final String viewPosition){
		if(viewPosition==null){
			return null;
		}
		final String up = viewPosition.trim().toUpperCase();
		return "CC".equals(up)||"MLO".equals(up)?up:null;
	}

	/** 配对入口：把全影像帧列表（含未检测/缺 extent 的）按水平+垂直分组算联合 tissue；返回帧 id→所属 pair（failed 标记）。*/
	public static Map<Object, TissuePair> compute(final List<Entry> entries){
		final Map<Object, TissuePair> result = new HashMap<>();
		if(entries==null||entries.isEmpty()){
			return result;
		}
		// 跳过辅助帧与非 CC/MLO 帧，按 R/L 与视图键分组。
		final Map<String, List<Entry>> rights = new LinkedHashMap<>();
		final Map<String, List<Entry>> lefts = new LinkedHashMap<>();
		for(final Entry e:entries){
			if(e==null||e.auxiliary()){
				continue;
			}
			final String vk = exactViewKey(e.viewKey());
			if(vk==null){
				continue;
			}
			// Laterality other than R or L, including blank, leaves the frame out of every pair.
			final String lat = e.laterality()==null?"":e.laterality().trim().toUpperCase();
			if("R".equals(lat)){
				rights.computeIfAbsent(vk, k->new ArrayList<>()).add(e);
			} else if("L".equals(lat)){
				lefts.computeIfAbsent(vk, k->new ArrayList<>()).add(e);
			}
		}
		// A pair forms only when both sides have the same view key. Frames of a one-sided view get
		// no result entry. Every R and L frame of that view joins one group.
		for(final Map.Entry<String, List<Entry>> rk:rights.entrySet()){
			final List<Entry> lList = lefts.get(rk.getKey());
			if(lList==null||lList.isEmpty()){
				continue;
			}
			final List<Entry> pair = new ArrayList<>(rk.getValue());
			pair.addAll(lList);
			// 缺 extent 帧 → 整对 failed。
			boolean failed = false;
			for(final Entry e:pair){
				if(e.extent()==null||e.extent().length<2){
					failed = true;
					break;
				}
			}
			// Computed even for failed pairs, because the unit is still reported for each frame.
			final boolean physical = isCommonPhysicalSource(pair);
			double ewU = 0, ehU = 0, ohUMin = Double.POSITIVE_INFINITY;
			if(!failed){
				for(final Entry e:pair){
					// With a common physical source, each extent is scaled by its own frame's
					// spacing, e.g. 2000 px at 0.1 gives 200. Otherwise raw pixels are compared.
					final double unit = physical?e.psx():1.0;
					ewU = Math.max(ewU, e.extent()[0]*unit);
					ehU = Math.max(ehU, e.extent()[1]*unit);
					// Uses the full image height, not the tissue extent, so the smallest image in
					// the group sets ohUMin.
					ohUMin = Math.min(ohUMin, e.oh()*unit);
				}
				// The negated comparisons also reject NaN.
				if(!(ewU>0)||!(ehU>0)||!(ohUMin>0)||Double.isInfinite(ohUMin)){
					failed = true;
				}
			}
			for(final Entry e:pair){
				final double unit = physical?e.psx():1.0;
				// All frames share ewU/ehU/ohUMin, but each keeps its own unit. A repeated id
				// keeps the last value written.
				result.put(e.id(), failed?new TissuePair(0, 0, 0, unit, true):new TissuePair(ewU, ehU, ohUMin, unit, false));
			}
		}
		return result;
	}

	/** 同组所有帧的 Source Category 一致、都是物理类且 psx 为有限正数才返 true。*/
	private static boolean isCommonPhysicalSource(final List<Entry> pair){
		Viewport.PixelSpacingSource first = null;
		for(final Entry e:pair){
			final Viewport.PixelSpacingSource s = e.src();
			// A null source also fails here.
			if(s!=Viewport.PixelSpacingSource.PIXEL_SPACING&&s!=Viewport.PixelSpacingSource.IMAGER_PIXEL_SPACING&&s!=Viewport.PixelSpacingSource.PHYSICAL_DELTA){
				return false;
			}
			if(first==null){
				first = s;
			} else if(first!=s){
				return false;
			}
			if(!(e.psx()>0)||Double.isInfinite(e.psx())){
				return false;
			}
		}
		// False only for an empty list.
		return first!=null;
	}

	/** 单窗口缩放：{@code z = max(min(dw/ew,dh/eh), dh/oh)}，再夹到 [minZ,maxZ]；任一输入非正返 0。*/
	public static double zoomSingle(final double dw, final double dh, final double ew, final double eh, final int oh, final double minZ, final double maxZ){
		if(!(dw>0)||!(dh>0)||!(ew>0)||!(eh>0)||oh<=0){
			return 0.0;
		}
		// dh/oh is the zoom that fits the whole image height, so the result never drops below
		// height-fit. Example: dw=800, dh=1000, ew=2000, eh=2400, oh=3000 gives max(0.4, 0.333) =
		// 0.4.
		final double z = Math.max(Math.min(dw/ew, dh/eh), dh/(double) oh);
		return clamp(z, minZ, maxZ);
	}

	/** 联合缩放：读 pair.ewu/ehu/ohuMin → {@code s = max(min(dw/ew, dh/eh), dh/ohMin)}，乘 unit 后夹到 [minZ,maxZ]（unit=1 原始像素时等价）。
	 *  <p>pair 为 null/failed，或 dw/dh/ew/eh/ohMin/unit 任一非正返 0。</p> */
	public static double zoomPair(final double dw, final double dh, final TissuePair p, final double minZ, final double maxZ){
		if(p==null||p.failed()){
			return 0.0;
		}
		if(!(dw>0)||!(dh>0)||!(p.ewu()>0)||!(p.ehu()>0)||!(p.ohuMin()>0)||!(p.unit()>0)){
			return 0.0;
		}
		final double sPx = Math.min(dw/p.ewu(), dh/p.ehu());
		final double s = Math.max(sPx, dh/p.ohuMin());
		// ewu/ehu/ohuMin are in physical units when unit is a spacing. Multiplying by this frame's
		// unit turns screen pixels per physical unit into screen pixels per image pixel. Example:
		// 800/200 = 4, times 0.1 gives 0.4.
		return clamp(s*p.unit(), minZ, maxZ);
	}

	private static double clamp(final double z, final double minZ, final double maxZ){
		// If minZ exceeds maxZ, minZ wins.
		return Math.max(minZ, Math.min(maxZ, z));
	}
}
