/*
 * Represents one rectangle annotation drawn on a JavaFX overlay pane: a stroked outline node plus
 * eight hollow square handles at the corners and edge midpoints. The window-space box (rectX,
 * rectY, rectWidth, rectHeight) drives the nodes, and attach, move and resetDestCoordinates each
 * update the fields and the node positions together. select(x, y) picks either a handle to resize
 * with or the body to drag, and move then reshapes or translates the box until deselect clears
 * that choice. resetSourceCoordinates maps the box into source-image coordinates, which toJson
 * saves and fromJson restores, and resetDestCoordinates maps them back to the window for the
 * current view. attach or reattach must run first, because select(x, y) and detach both check the
 * attached flag.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Point;

/**
 * 矩形形式的批注对象.
 * @see IAmObj
 */
public class AmRect implements IAmObj {
	/** 控制手柄控件的显示区域大小. */
	protected final double handleWidth = 10;
	/** 矩形的8个控制点的显示控件(都是空心矩形). */
	protected final List<Rectangle> handlePoints = new ArrayList<>();
	// for annotation
	/** 当前的颜色, 在上层绘制状态有变化. */
	protected Color color = AmGlobal.getInstance().getAmColor();
	/** 线条显示的处理样式. */
	protected AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	/** 线条显示宽度. */
	protected double lineWidth = AmGlobal.getInstance().getAmLineWidth();
	/** 是否被选择, true - 被选择. */
	protected boolean selected = false;
	/** 批注树中显示的名称. */
	protected String name = "";
	/** 是否来自IView文件 (向后兼容). */
	protected Boolean fromIView = false;
	/** 批注来源：用户手动创建或IView文件导入. */
	protected AnnotationSource source = AnnotationSource.USER_DRAWN;
	/** 矩形数据，实际用的是Rectangle类. */
	protected Rectangle rect = new Rectangle();
	/** 矩形的左上角x坐标. */
	protected double rectX = 0.0;
	/** 矩形的左上角y坐标. */
	protected double rectY = 0.0;
	/** 矩形的宽度. */
	protected double rectWidth = 0.0;
	/** 矩形高度. */
	protected double rectHeight = 0.0;
	/** 被选中的句柄索引. */
	protected int selectedHandleIndex = -1;
	/** 鼠标移动距离x坐标. */
	protected double moveOffsetX = 0.0;
	/** 鼠标移动距离y坐标. */
	protected double moveOffsetY = 0.0;
	/** 绘制控件容器. */
	protected Pane overlayPane = null;
	/** 是否处于绘制状态, true, rect对象正在绘制. */
	protected boolean attached = false;
	/**
	 * 绘制时用的缓冲区矩形 - 源图像坐标系.
	 * <p>
	 * 由于要在缩放之后重新绘制，保存相对于源图像的坐标．而且坐标单位不能是用户坐标，而是像素坐标单位，只有这样才能随缩放可以精确恢复
	 */
	protected double sourceX1 = 0.0, sourceY1 = 0.0, sourceX2 = 0.0, sourceY2 = 0.0;
	/** 标绘对象比例尺, 就是记录当前的缩放系数. */
	protected double textUnitScale = 1.0;
	/** 图像坐标像素单位的比例. */
	protected double pixelSpaceScale = 1.0;
	/** 横纵轴的缩放系数. */
	protected double aspectRatio = 1.0;

	/** 初始化, 创建8个控制控件. */
	public AmRect() {
		// The eight handle nodes are built once here and reused for the object's lifetime. attach
		// places index 0 at the top-left and the rest clockwise: 1 top-middle, 2 top-right, 3
		// right-middle, 4 bottom-right, 5 bottom-middle, 6 bottom-left and 7 left-middle. attach,
		// move and select all rely on that order.
		for (int i = 0; i < 8; i++) {
			Rectangle hdpt = new Rectangle();
			hdpt.setWidth(handleWidth);
			hdpt.setHeight(handleWidth);
			this.handlePoints.add(hdpt);
		}
	}

	/**
	 * 规格化矩形，处理宽度和高度为负值.
	 * @param rect 原始的矩形.
	 * @return 经过负值处理之后的矩形.
	 */
	public static Rectangle Normalize(Rectangle rect) {
		// A negative width or height shifts the origin by that amount. For example, x=10 and
		// w=-4 become x=6 and w=4. The same object is changed and returned.
		if (rect.getWidth() < 0.0) {
			// The right edge stays where it was, so in the example the box still ends at x=10.
			rect.setX(rect.getX() + rect.getWidth());
			rect.setWidth(-rect.getWidth());
		}
		if (rect.getHeight() < 0.0) {
			rect.setY(rect.getY() + rect.getHeight());
			rect.setHeight(-rect.getHeight());
		}

		return rect;
	}

	/** {@inheritDoc} */
	@Override
	public AM_SHAPE getShapeType() {
		return AM_SHAPE.RECT;
	}

	/** {@inheritDoc} */
	@Override
	public AM_LINE_STYLE getLineStyle() {
		return this.lineStyle;
	}

	/**
	 * 设置显示线条样式.
	 *
	 * @param lnstyle 线条样式.
	 */
	@Override
	public void setLineStyle(AM_LINE_STYLE lnstyle) {
		this.lineStyle = lnstyle;
		// A solid style empties the dash array. Any other style gets a pattern from AmGeometryUtil
		// computed from the lineWidth in effect at this call.
		if (this.lineStyle.equals(AM_LINE_STYLE.SOLID)) {
			rect.getStrokeDashArray().clear();
		} else {
			rect.getStrokeDashArray()
					.setAll(AmGeometryUtil.getType2DashArray(this.lineStyle, lineWidth));
		}
	}

	/** {@inheritDoc} */
	@Override
	public double getLineWidth() {
		return this.lineWidth;
	}

	/** {@inheritDoc} */
	@Override
	public void setLineWidth(double width) {
		// The outline takes the new width while handle strokes stay at 1 pixel. The dash pattern
		// is not recomputed here, which is why fromJson calls setLineStyle again afterward.
		this.lineWidth = width;
		this.rect.setStrokeWidth(this.lineWidth);
		for (Rectangle rc : this.handlePoints) {
			rc.setStrokeWidth(1);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Color getColor() {
		return this.color;
	}

	/** {@inheritDoc} */
	@Override
	public void setColor(Color c) {
		// Fill is cleared on the outline and on every handle, so only their strokes are painted in
		// the new color.
		this.color = c;
		this.rect.setStroke(c);
		this.rect.setFill(null);
		for (Rectangle rc : this.handlePoints) {
			rc.setStroke(c);
			rc.setFill(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return this.name;
	}

	/** {@inheritDoc} */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public Boolean fromIView() {
		return this.fromIView;
	}

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public void setFromIView(Boolean fromiview) {
		// A null argument is treated the same as false, and the source enum is set to match the
		// flag.
		this.fromIView = fromiview;
		if (fromiview != null && fromiview) {
			this.source = AnnotationSource.IVIEW_FILE;
		} else {
			this.source = AnnotationSource.USER_DRAWN;
		}
	}

	/** {@inheritDoc} */
	@Override
	public AnnotationSource getSource() {
		return this.source;
	}

	/** {@inheritDoc} */
	@Override
	public void setSource(AnnotationSource source) {
		this.source = source;
		// Any source other than IVIEW_FILE sets the legacy flag to false.
		this.fromIView = (source == AnnotationSource.IVIEW_FILE);
	}

	/** 获取当前矩形的左上X坐标, 这都是在窗口坐标系下. */
	public double getX() {
		return this.rectX;
	}

	/** 获取当前矩形的左上Y坐标, 这都是在窗口坐标系下. */
	public double getY() {
		return this.rectY;
	}

	/** 获取当前矩形的宽度,这都是在窗口坐标系下. */
	public double getW() {
		return this.rectWidth;
	}

	/** 获取当前矩形的高度,这都是在窗口坐标系下. */
	public double getH() {
		return this.rectHeight;
	}

	/** 获取当前的矩形 - 用窗口坐标系表示. */
	public elbelor.geom.Rectangle getRc() {
		// A new geometry object is built from the window-space fields on each call, so changing it
		// does not move the annotation.
		return new elbelor.geom.Rectangle(this.rectX, this.rectY, this.rectWidth, this.rectHeight);
	}

	/**
	 * 获取绘制缓冲区的矩形，用源图像坐标系.
	 *
	 */
	public Point getSourceLtPt() {
		// Returns the values last stored by resetSourceCoordinates, setSourceData or fromJson,
		// without any conversion.
		return new Point(this.sourceX1, this.sourceY1);
	}

	/**
	 * Pairs with getSourceLtPt; toJson writes this point as sx2/sy2 and the other as sx1/sy1.
	 */
	public Point getSourceRbPt() {
		return new Point(this.sourceX2, this.sourceY2);
	}

	/**
	 * 赋值标绘缓冲区矩形.
	 *
	 * @param x1 左上角 X.
	 * @param y1 左上角 Y.
	 * @param x2 右下角 X.
	 * @param y2 右下角 Y.
	 */
	public void setSourceData(double x1, double y1, double x2, double y2) {
		// Only the stored source corners change here. The window box and the nodes stay where they
		// are until resetDestCoordinates maps these values back.
		this.sourceX1 = x1;
		this.sourceY1 = y1;
		this.sourceX2 = x2;
		this.sourceY2 = y2;
	}

	/**
	 * 获取标绘对象缩放系数（与当前图形放大缩小比例相关）.
	 * @return 缩放系数.
	 */
	@Override
	public double getZoomRate() {
		return this.textUnitScale;
	}

	/**
	 * 设置标绘对象与图形缩放比例系数.
	 *
	 * @param scaleMult 缩放系数.
	 */
	@Override
	public void setZoomRate(double scaleMult) {
		this.textUnitScale = scaleMult;
	}

	/**
	 * 获取图像坐标像素单位的比例，用于求取物理单位的坐标.
	 */
	@Override
	public double getPixelSpaceScale() {
		return this.pixelSpaceScale;
	}

	/** 设置图像坐标像素单位的比例，用于求取物理单位的坐标. 	 */
	@Override
	public void setPixelSpaceScale(double pixelSpaceScale) {
		this.pixelSpaceScale = pixelSpaceScale;
	}

	/**
	 * 获取轴比例.
	 *
	 */
	@Override
	public double getAspectRatio() {
		return this.aspectRatio;
	}

	/**
	 * 赋值轴比例.
	 *
	 * @param ratio 座标轴比例.
	 */
	@Override
	public void setAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}

	/**
	 * 初始化矩形控件, 用窗口坐标系，绘制时候调用.
	 * @param overlayPane 绘制的面板.
	 * @param x 矩形的x坐标（窗口）.
	 * @param y 矩形的y坐标（窗口）.
	 * @param w 矩形的宽度（窗口）.
	 * @param h 矩形的高度（窗口）.
	 */
	public void attach(Pane overlayPane, double x, double y, double w, double h) {
		// The pane is remembered so detach can later remove the same nodes from it. Negative sizes
		// are folded into the origin as Normalize does: x=50 and w=-20 give x=30 and w=20.
		this.overlayPane = overlayPane;
		if (w < 0.0) {
			x += w;
			w = -w;
		}
		if (h < 0.0) {
			y += h;
			h = -h;
		}
		this.rectX = x;
		this.rectY = y;
		this.rectWidth = w;
		this.rectHeight = h;

		// Each handle is a 10 by 10 square shifted by 5, so its center sits on the anchor point;
		// with x=30 this handle spans 25 to 35.
		this.handlePoints.get(0).setStrokeWidth(1);
		this.handlePoints.get(0).setStroke(this.color);
		this.handlePoints.get(0).setFill(null);
		this.handlePoints.get(0).setX(x - 5.0);
		this.handlePoints.get(0).setY(y - 5.0);
		this.handlePoints.get(0).setWidth(10.0);
		this.handlePoints.get(0).setHeight(10.0);
		// Nodes are added to the pane only on the first attach. Later calls while attached just
		// reposition the same nodes, so they never add duplicates.
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(0));
		}

		this.handlePoints.get(1).setStrokeWidth(1);
		this.handlePoints.get(1).setStroke(this.color);
		this.handlePoints.get(1).setFill(null);
		// Top-middle handle: for x=30 and w=20 the center is at 40, so the handle's left edge is
		// 35.
		this.handlePoints.get(1).setX(x + w / 2.0 - 5.0);
		this.handlePoints.get(1).setY(y - 5.0);
		this.handlePoints.get(1).setWidth(10.0);
		this.handlePoints.get(1).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(1));
		}

		this.handlePoints.get(2).setStrokeWidth(1);
		this.handlePoints.get(2).setStroke(this.color);
		this.handlePoints.get(2).setFill(null);
		this.handlePoints.get(2).setX(x + w - 5.0);
		this.handlePoints.get(2).setY(y - 5.0);
		this.handlePoints.get(2).setWidth(10.0);
		this.handlePoints.get(2).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(2));
		}

		this.handlePoints.get(3).setStrokeWidth(1);
		this.handlePoints.get(3).setStroke(this.color);
		this.handlePoints.get(3).setFill(null);
		this.handlePoints.get(3).setX(x + w - 5.0);
		this.handlePoints.get(3).setY(y + h / 2.0 - 5.0);
		this.handlePoints.get(3).setWidth(10.0);
		this.handlePoints.get(3).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(3));
		}

		this.handlePoints.get(4).setStrokeWidth(1);
		this.handlePoints.get(4).setStroke(this.color);
		this.handlePoints.get(4).setFill(null);
		this.handlePoints.get(4).setX(x + w - 5.0);
		this.handlePoints.get(4).setY(y + h - 5.0);
		this.handlePoints.get(4).setWidth(10.0);
		this.handlePoints.get(4).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(4));
		}

		this.handlePoints.get(5).setStrokeWidth(1);
		this.handlePoints.get(5).setStroke(this.color);
		this.handlePoints.get(5).setFill(null);
		this.handlePoints.get(5).setX(x + w / 2.0 - 5.0);
		this.handlePoints.get(5).setY(y + h - 5.0);
		this.handlePoints.get(5).setWidth(10.0);
		this.handlePoints.get(5).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(5));
		}

		this.handlePoints.get(6).setStrokeWidth(1);
		this.handlePoints.get(6).setStroke(this.color);
		this.handlePoints.get(6).setFill(null);
		this.handlePoints.get(6).setX(x - 5.0);
		this.handlePoints.get(6).setY(y + h - 5.0);
		this.handlePoints.get(6).setWidth(10.0);
		this.handlePoints.get(6).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(6));
		}

		this.handlePoints.get(7).setStrokeWidth(1);
		this.handlePoints.get(7).setStroke(this.color);
		this.handlePoints.get(7).setFill(null);
		this.handlePoints.get(7).setX(x - 5.0);
		this.handlePoints.get(7).setY(y + h / 2.0 - 5.0);
		this.handlePoints.get(7).setWidth(10.0);
		this.handlePoints.get(7).setHeight(10.0);
		if (!this.attached) {
			overlayPane.getChildren().add(this.handlePoints.get(7));
		}

		this.rect.setX(x);
		this.rect.setY(y);
		this.rect.setWidth(w);
		this.rect.setHeight(h);
		this.rect.setStrokeWidth(lineWidth);
		// Non-solid styles get their dash pattern recomputed for the current line width.
		if (!this.lineStyle.equals(AM_LINE_STYLE.SOLID)) {
			this.rect.getStrokeDashArray()
					.setAll(AmGeometryUtil.getType2DashArray(this.lineStyle, lineWidth));
		}
		this.rect.setStroke(this.color);
		this.rect.setFill(null);
		this.rect = Normalize(this.rect);
		// The outline is added after the eight handles, so the pane paints it above them.
		if (!this.attached) {
			overlayPane.getChildren().add(this.rect);
		}
		this.attached = true;
	}

	/**
	 * 重新在指定窗口控件绘制矩形批注对象.
	 *
	 * @param overlayPane 新的绘制的面板.
	 */
	@Override
	public void reattach(Pane overlayPane) {
		// Moving to a different pane first removes the nodes from the old one.
		if (this.attached && this.overlayPane != overlayPane) {
			this.detach();
		}
		this.overlayPane = overlayPane;
		if (!this.attached) {
			// If the new pane already holds this outline, the flag is forced true so that detach
			// removes the outline and handles before they are added again. JavaFX rejects adding a
			// node that is already a child of the same pane.
			if (overlayPane.getChildren().contains(this.rect)) {
				this.attached = true;
				this.detach();
			}
			// Here the outline goes in before the handles, the reverse of attach, so after a
			// reattach the handles are painted over it.
			overlayPane.getChildren().add(Normalize(this.rect));
			for (Rectangle hdpt : this.handlePoints) {
				overlayPane.getChildren().add(hdpt);
			}
		}
		this.attached = true;
	}

	/**
	 * 绘制结束后，从绘制面板中把绘图控件释放
	 */
	@Override
	public void detach() {
		// Removal runs only when attached and uses the pane stored by attach or reattach. The flag
		// is cleared either way, so a second detach does nothing.
		if (this.attached) {
			this.overlayPane.getChildren().remove(this.rect);
			for (Rectangle hdpt : this.handlePoints) {
				this.overlayPane.getChildren().remove(hdpt);
			}
		}

		this.attached = false;
	}

	/**
	 * 移动.
	 *
	 * @param x 窗口坐标．
	 * @param y 窗口坐标．
	 */
	@Override
	public void move(double x, double y) {
		double l, t, r, b;
		// A handle index from 0 to 7 means a resize; -1 means the body was hit and the whole box
		// is translated.
		if (this.selectedHandleIndex > -1) {
			// Edges are read from the outline node, while the crossing tests below compare against
			// the rectX/rectY fields. The two agree because attach, move and resetDestCoordinates
			// write both.
			l = this.rect.getX();
			t = this.rect.getY();
			r = this.rect.getX() + this.rect.getWidth();
			b = this.rect.getY() + this.rect.getHeight();

			// Each handle branch moves only the edges that handle controls. When the pointer
			// crosses the opposite edge, the formerly fixed edge becomes the other bound and the
			// index switches to the mirrored handle, so later moves keep dragging the correct
			// edge.
			if (this.selectedHandleIndex == 0) {
				// Top-left dragged past both the right and bottom edges: the old bottom-right
				// corner becomes the top-left, and dragging continues with handle 4.
				if (x > this.rectX + this.rectWidth && y > this.rectY + this.rectHeight) {// right down
					l = r;
					t = b;
					r = x;
					b = y;
					this.selectedHandleIndex = 4;
				} else {
					if (x >= this.rectX + this.rectWidth) {
						l = r;
						r = x;
						this.selectedHandleIndex = 2;
					} else {
						l = x;
					}

					if (y >= this.rectY + this.rectHeight) {
						t = b;
						b = y;
						this.selectedHandleIndex = 6;
					} else {
						t = y;
					}
				}
			} else if (this.selectedHandleIndex == 1) {
				// Top-middle changes only the top edge. For y=100 and h=40, a pointer at y=150
				// passes the bottom at 140, so the top becomes 140, the bottom 150 and the handle
				// becomes 5.
				if (y > this.rectY + this.rectHeight) {
					t = b;
					b = y;
					this.selectedHandleIndex = 5;
				} else {
					t = y;
				}
			} else if (this.selectedHandleIndex == 2) {
				if (x < this.rectX && y > this.rectY + this.rectHeight) {
					r = l;
					l = x;
					t = b;
					b = y;
					this.selectedHandleIndex = 6;
				} else {
					if (x < this.rectX) {
						r = l;
						l = x;
						this.selectedHandleIndex = 0;
					} else {
						r = x;
					}

					if (y > this.rectY + this.rectHeight) {
						t = b;
						b = y;
						this.selectedHandleIndex = 4;
					} else {
						t = y;
					}
				}
			} else if (this.selectedHandleIndex == 3) {
				// Right-middle pulled left of the left edge: for x=100, w=50 and a pointer at
				// x=80, the right edge becomes 100, the left 80, the width 20 and the handle
				// becomes 7.
				if (x < this.rectX) {
					r = l;
					l = x;
					this.selectedHandleIndex = 7;
				} else {
					r = x;
				}
			} else if (this.selectedHandleIndex == 4) {
				// Bottom-right pulled above and left of the top-left corner flips both axes and
				// continues as handle 0.
				if (x < this.rectX && y < this.rectY) {
					r = l;
					l = x;
					b = t;
					t = y;
					this.selectedHandleIndex = 0;
				} else {

					if (x < this.rectX) {
						r = l;
						l = x;
						this.selectedHandleIndex = 6;
					} else {
						r = x;
					}

					if (y < this.rectY) {
						b = t;
						t = y;
						this.selectedHandleIndex = 2;
					} else {
						b = y;
					}
				}
			} else if (this.selectedHandleIndex == 5) {
				// Bottom-middle pulled above the top edge switches to top-middle, handle 1.
				if (y < this.rectY) {
					b = t;
					t = y;
					this.selectedHandleIndex = 1;
				} else {
					b = y;
				}
			} else if (this.selectedHandleIndex == 6) {
				// Bottom-left pulled past both the right and top edges continues as the top-right
				// handle 2.
				if (x > this.rectX + this.rectWidth && y < this.rectY) {
					l = r;
					r = x;
					b = t;
					t = y;
					this.selectedHandleIndex = 2;
				} else {
					if (x > this.rectX + this.rectWidth) {
						l = r;
						r = x;
						this.selectedHandleIndex = 4;
					} else {
						l = x;
					}

					if (y < this.rectY) {
						b = t;
						t = y;
						this.selectedHandleIndex = 0;
					} else {
						b = y;
					}

				}
			} else if (this.selectedHandleIndex == 7) {
				// Left-middle pulled past the right edge continues as right-middle, handle 3.
				if (x > this.rectX + this.rectWidth) {
					l = r;
					r = x;
					this.selectedHandleIndex = 3;
				} else {
					l = x;
				}
			}

			this.rectX = l;
			this.rectY = t;
			// The width and height are taken as absolute values and the origin comes from l and t,
			// so the stored box keeps a non-negative size after every branch.
			this.rectWidth = Math.abs(r - l);
			this.rectHeight = Math.abs(b - t);

			this.rect.setX(this.rectX);
			this.rect.setY(this.rectY);
			this.rect.setWidth(this.rectWidth);
			this.rect.setHeight(this.rectHeight);
			// All eight handles are recomputed from the new box, even those on an edge that did
			// not move, because the midpoints shift whenever the width or height changes.
			this.handlePoints.get(0).setX(this.rectX - 5.0);
			this.handlePoints.get(0).setY(this.rectY - 5.0);
			this.handlePoints.get(1).setX(this.rectX + this.rectWidth / 2.0 - 5.0);
			this.handlePoints.get(1).setY(this.rectY - 5.0);
			this.handlePoints.get(2).setX(this.rectX + this.rectWidth - 5.0);
			this.handlePoints.get(2).setY(this.rectY - 5.0);
			this.handlePoints.get(3).setX(this.rectX + this.rectWidth - 5.0);
			this.handlePoints.get(3).setY(this.rectY + this.rectHeight / 2.0 - 5.0);
			this.handlePoints.get(4).setX(this.rectX + this.rectWidth - 5.0);
			this.handlePoints.get(4).setY(this.rectY + this.rectHeight - 5.0);
			this.handlePoints.get(5).setX(this.rectX + this.rectWidth / 2.0 - 5.0);
			this.handlePoints.get(5).setY(this.rectY + this.rectHeight - 5.0);
			this.handlePoints.get(6).setX(this.rectX - 5.0);
			this.handlePoints.get(6).setY(this.rectY + this.rectHeight - 5.0);
			this.handlePoints.get(7).setX(this.rectX - 5.0);
			this.handlePoints.get(7).setY(this.rectY + this.rectHeight / 2.0 - 5.0);

		} else {
			// The offset saved by select(x, y) keeps the grab point under the pointer. With
			// rectX=100 and a press at 130 the offset is 30, so a pointer at 200 puts rectX at
			// 170. The width and height are unchanged, and here r and b hold them rather than edge
			// positions.
			this.rectX = x - this.moveOffsetX;
			this.rectY = y - this.moveOffsetY;
			l = this.rectX;
			t = this.rectY;
			r = this.rectWidth;
			b = this.rectHeight;

			this.rect.setX(l);
			this.rect.setY(t);
			this.handlePoints.get(0).setX(l - 5.0f);
			this.handlePoints.get(0).setY(t - 5.0f);
			this.handlePoints.get(1).setX(l + r / 2.0f - 5.0f);
			this.handlePoints.get(1).setY(t - 5.0f);
			this.handlePoints.get(2).setX(l + r - 5.0f);
			this.handlePoints.get(2).setY(t - 5.0f);
			this.handlePoints.get(3).setX(l + r - 5.0f);
			this.handlePoints.get(3).setY(t + b / 2.0f - 5.0f);
			this.handlePoints.get(4).setX(l + r - 5.0f);
			this.handlePoints.get(4).setY(t + b - 5.0f);
			this.handlePoints.get(5).setX(l + r / 2.0f - 5.0f);
			this.handlePoints.get(5).setY(t + b - 5.0f);
			this.handlePoints.get(6).setX(l - 5.0f);
			this.handlePoints.get(6).setY(t + b - 5.0f);
			this.handlePoints.get(7).setX(l - 5.0f);
			this.handlePoints.get(7).setY(t + b / 2.0f - 5.0f);
		}
	}

	/** 批注对象显示(rect 窗口坐标系空间). */
	@Override
	public void show() {
		// Only the outline is made visible; the handles come back through select.
		this.rect.setVisible(true);
	}

	/** 批注对象隐藏(不显示). */
	@Override
	public void hide() {
		this.rect.setVisible(false);
		for (Rectangle hdpt : this.handlePoints) {
			hdpt.setVisible(false);
		}
	}

	/** 选择当前批注对象，显示其控制句柄.. */
	@Override
	public void select() {
		// Only the handles are made visible. The outline's stroke and effect follow only when
		// updateSelection is called.
		for (Rectangle hdpt : this.handlePoints) {
			hdpt.setVisible(true);
		}
		this.selected = true;
	}

	/**
	 * 选择当前对象.
	 *
	 * @param x 窗口坐标．
	 * @param y 窗口坐标．
	 */
	@Override
	public boolean select(double x, double y) {

		// The handle index is reset first, so a miss on every handle falls back to a body hit or
		// to no hit. Nothing is tested until the object is attached.
		this.selectedHandleIndex = -1;
		if (!this.attached) {
			return false;
		}

		boolean b = false;
		int n = 0;
		// Handles are tested in index order with inclusive bounds, and the first match wins. Their
		// visibility is not checked, so a point within 5 pixels of a corner or midpoint picks that
		// handle even before the object is selected.
		for (Rectangle hdpt : this.handlePoints) {
			if (x >= hdpt.getX() && y >= hdpt.getY()
					&& x <= (hdpt.getX() + hdpt.getWidth())
					&& y <= (hdpt.getY() + hdpt.getHeight())) {
				this.selectedHandleIndex = n;
				break;
			}
			n++;
		}

		if (this.selectedHandleIndex > -1) {
			b = true;
		} else if (x >= this.rectX && x <= (this.rectX + this.rectWidth) && y >= this.rectY
				&& y <= this.rectY + this.rectHeight) {
			this.moveOffsetX = x - this.rectX;
			this.moveOffsetY = y - this.rectY;
			b = true;
		}

		if (b) {
			// Any hit makes the handles visible and marks the object selected.
			this.select();
		}

		return b;
	}

	/**
	 * 设置当前对象处于非选择状态.
	 */
	@Override
	public void deselect() {
		// Clearing the handle index and offsets puts move back in translate mode with a zero
		// offset. Only the handles are hidden; the outline is not.
		this.selectedHandleIndex = -1;
		this.moveOffsetX = 0.0f;
		this.moveOffsetY = 0.0f;
		for (Rectangle hdpt : this.handlePoints) {
			hdpt.setVisible(false);
		}
		this.selected = false;
	}

	/**
	 * 更新被选中的批注效果，加阴影及宽度为正常的两倍.
	 */
	@Override
	public void updateSelection() {

		// The selected look doubles the stroke (width 2 is drawn at 4) and applies the same effect
		// to the outline and all handles. select and deselect only change the flag, so this method
		// must run for the look to follow.
		if (this.selected) {
			this.rect.setStrokeWidth(this.lineWidth * 2.0f);
			Effect effect = AmGeometryUtil.getSelectionEffect();
			this.rect.setEffect(effect);
			for (Rectangle hdpt : this.handlePoints) {
				hdpt.setEffect(effect);
			}
		} else {
			this.rect.setStrokeWidth(this.lineWidth);
			this.rect.setEffect(null);
			for (Rectangle hdpt : this.handlePoints) {
				hdpt.setEffect(null);
			}
		}
	}

	/**
	 * 窗口坐标转换为源图像坐标，用于实际数据保存.
	 *
	 * @param viewport 视口范围.
	 */
	@Override
	public void resetSourceCoordinates(final Viewport viewport) {
		// Only the top-left and bottom-right window corners are mapped, using the viewport's
		// current quarter-turn count. toJson saves these source values, so this must run after the
		// box changes for the change to be saved.
		Point s1 = viewport.dst2src(this.rectX, this.rectY,viewport.getRotate90Count());
		Point s2 = viewport.dst2src(this.rectX + this.rectWidth, this.rectY + this.rectHeight ,viewport
				.getRotate90Count());

		this.sourceX1 = s1.x;
		this.sourceY1 = s1.y;
		this.sourceX2 = s2.x;
		this.sourceY2 = s2.y;
	}

	/**
	 * 根据缓冲重新设定数据.
	 *
	 * @param viewport 视口范围.
	 * @param zoomRate 缩放率.
	 */
	@Override
	public void resetDestCoordinates(Viewport viewport , double zoomRate) {
		// The same rotation count is applied in the reverse direction, so a box saved under one
		// zoom and rotation is rebuilt for the current view. Taking the minimum on each axis
		// restores a top-left origin.
		Point d1 = viewport.src2dst(this.sourceX1,this.sourceY1,viewport.getRotate90Count());
		Point d2 = viewport.src2dst(this.sourceX2, this.sourceY2,viewport.getRotate90Count());

		this.rectX = Math.min(d1.x, d2.x);
		this.rectY = Math.min(d1.y, d2.y);
		// Width and height are absolute differences between the mapped corners, so they stay
		// positive when a rotation swaps the corners.
		this.rectWidth = Math.abs(d2.x - d1.x);
		this.rectHeight = Math.abs(d2.y - d1.y);

		double l = this.rectX;
		double t = this.rectY;
		double r = this.rectWidth;
		double b = this.rectHeight;

		this.rect.setX(l);
		this.rect.setY(t);
		this.rect.setWidth(r);
		this.rect.setHeight(b);
		// Handles are placed with the same layout as in attach and move, so they match the rebuilt
		// box.
		this.handlePoints.get(0).setX(l - 5.0);
		this.handlePoints.get(0).setY(t - 5.0);
		this.handlePoints.get(1).setX(l + r / 2.0 - 5.0);
		this.handlePoints.get(1).setY(t - 5.0);
		this.handlePoints.get(2).setX(l + r - 5.0);
		this.handlePoints.get(2).setY(t - 5.0);
		this.handlePoints.get(3).setX(l + r - 5.0);
		this.handlePoints.get(3).setY(t + b / 2.0 - 5.0);
		this.handlePoints.get(4).setX(l + r - 5.0);
		this.handlePoints.get(4).setY(t + b - 5.0);
		this.handlePoints.get(5).setX(l + r / 2.0 - 5.0);
		this.handlePoints.get(5).setY(t + b - 5.0);
		this.handlePoints.get(6).setX(l - 5.0);
		this.handlePoints.get(6).setY(t + b - 5.0);
		this.handlePoints.get(7).setX(l - 5.0);
		this.handlePoints.get(7).setY(t + b / 2.0 - 5.0);
	}

	/**
	 * 将对象数据转换为JSON形式.
	 */
	@Override
	public JsonObject toJson() {
		// Only style, width, color, the source-space corners and the source tag are written. The
		// window box is left out because it depends on the current view.
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", getShapeType().toString());
		objData.addProperty("lnstyle", getLineStyle().name());
		objData.addProperty("lnwidth", getLineWidth());
		// JavaFX Color.toString yields a hex string that starts with 0x; fromJson turns that
		// prefix into # before parsing.
		objData.addProperty("color", getColor().toString());

		Point p1 = this.getSourceLtPt();
		Point p2 = this.getSourceRbPt();
		objData.addProperty("sx1", p1.x);
		objData.addProperty("sy1", p1.y);
		objData.addProperty("sx2", p2.x);
		objData.addProperty("sy2", p2.y);
		// The enum's string value is written instead of the legacy fromIView flag.
		objData.addProperty("source", this.source.getValue());

		return objData;
	}

	/**
	 * 解析json数据，设定对象参数.
	 *
	 * @param data JsonObject对象.
	 */
	@Override
	public boolean fromJson(JsonObject data) {
		// Missing data, a missing shape key, an unreadable shape or a shape other than RECT each
		// return false before any field changes.
		if (data == null) {
			return false;
		}

		if (!data.has("shape")) {
			return false;
		}

		try {
			AM_SHAPE shape = AM_SHAPE.valueOf(data.get("shape").getAsString());
			if (shape != getShapeType()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		if (data.has("lnstyle")) {
			AM_LINE_STYLE linestyle = AM_LINE_STYLE.valueOf(data.get("lnstyle").getAsString());
			if (linestyle != null) {
				setLineStyle(linestyle);
			}
		}

		if (data.has("lnwidth")) {
			try {
				// A width that cannot be read as a number keeps the previous width. After a width
				// is read, setLineStyle runs again because the dash pattern is derived from the
				// width.
				setLineWidth(data.get("lnwidth").getAsDouble());
				setLineStyle(lineStyle);
			} catch (NumberFormatException | UnsupportedOperationException e) {
			}
		}

		if (data.has("color")) {
			String scolor = data.get("color").getAsString();
			// Replacing the 0x prefix lets Color.valueOf parse the hex written by toJson as a web
			// color.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null) {
				setColor(color);
			}
		}

		// Source corners are applied only when all four keys are present; otherwise the previous
		// corners remain. The window box is not changed here, so resetDestCoordinates must follow
		// for the loaded position to show.
		if (data.has("sx1") && data.has("sy1") && data.has("sx2") && data.has("sy2")) {
			double sourceX1 = data.get("sx1").getAsDouble();
			double sourceY1 = data.get("sy1").getAsDouble();
			double sourceX2 = data.get("sx2").getAsDouble();
			double sourceY2 = data.get("sy2").getAsDouble();
			setSourceData(sourceX1, sourceY1, sourceX2, sourceY2);
		}

		// 解析来源字段
		if (data.has("source")) {
			// Setting the field and then the flag keeps both in step, as setSource does.
			String sourceStr = data.get("source").getAsString();
			this.source = AnnotationSource.fromString(sourceStr);
			this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
		} else {
			// 没有source字段时默认为用户自绘
			this.source = AnnotationSource.USER_DRAWN;
		}

		return true;
	}

}
