package elbelor.img;

import elbelor.cmn.Viewport;

/**
 * 乳腺组织外接矩形（tissueExtent）在 {@link Viewport} 副本之间的搬运/合并助手。本类只管字段搬运，不介入检测触发策略。
 */
public final class MgTissueState{
	private MgTissueState(){}

	/** 拷贝：把 src 的 tissueExtent（深拷贝）/attempted 写入 dst。 */
	public static void copy(final Viewport src, final Viewport dst){
		if(src==null||dst==null){
			return;
		}
		final double[] e = src.getTissueExtent();
		// Cloned so later edits to either Viewport's array do not reach the other.
		dst.setTissueExtent(e==null?null:e.clone());
		dst.setTissueDetectAttempted(src.isTissueDetectAttempted());
	}

	/**
	 * 保守合并 src 的检测状态到 dst。规则：
	 * <ul>
	 *   <li>任一方曾尝试却检测失败（attempted && extent==null）→ dst 置失败态（attempted && extent==null），不以另一方的成功值覆盖失败态；</li>
	 *   <li>src 未尝试 → dst 保持不变；</li>
	 *   <li>都有 extent → 逐分量 max 保守合并。</li>
	 * </ul>
	 */
	public static void merge(final Viewport dst, final Viewport src){
		if(src==null||dst==null){
			return;
		}
		final double[] se = src.getTissueExtent();
		final double[] de = dst.getTissueExtent();
		// Failure means attempted with no extent. It is sticky and overrides a success on the
		// other side.
		final boolean srcFailed = src.isTissueDetectAttempted()&&se==null;
		final boolean dstFailed = dst.isTissueDetectAttempted()&&de==null;
		if(srcFailed||dstFailed){
			// 任一方失败 → 失败态。
			dst.setTissueExtent(null);
			dst.setTissueDetectAttempted(true);
			return;
		}
		if(!src.isTissueDetectAttempted()){
			return; // src 未尝试
		}
		if(se!=null&&de!=null){
			// A fresh array is written, so neither input array changes. Both arrays must hold at
			// least two values.
			dst.setTissueExtent(new double[]{Math.max(de[0], se[0]), Math.max(de[1], se[1])});
		}
		// dst 未尝试时保持原样
	}
}
