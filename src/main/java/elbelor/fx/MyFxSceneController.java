package elbelor.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX UI의 기본 Controller <br>
 * 모든 Controller클래스는 이 클래스를 상속받도록 권장 <br>
 */
public class MyFxSceneController extends MyFxController {
	/**
	 * A single logger shared by all subclasses, so their entries appear under this class name.
	 */
	protected static Logger log = LoggerFactory.getLogger(MyFxSceneController.class);

	/**
	 * Scene사이즈 재계산 주기
	 */
	protected final int RESIZE_TIME_INTERVAL = 10; // 이만큼 밀리초마다 scene의 크기를 계산

	/**
	 * Scene 사이즈 변경 바인딩용 프로퍼티
	 */
	private final DoubleProperty scnSizeChangeProp = new SimpleDoubleProperty(0.);
	/**
	 * Scene Aspect 변경 바인딩용 프로퍼티
	 */
	private final BooleanProperty scnAspectChangeProp = new SimpleBooleanProperty(false);

	/**
	 * Scene 가로크기
	 */
	protected volatile double scn_w = 0.0;
	/**
	 * Scene 세로크기
	 */
	protected volatile double scn_h = 0.0;

	/**
	 * 관련 Scene
	 */
	private Scene scn = null;

	/**
	 * 검사 전 Scene 가로크기
	 */
	private volatile double oldScnW = 0.0;
	/**
	 * 검사 전 Scene 세로크기
	 */
	private volatile double oldScnH = 0.0;

	/**
	 * 현재 Scene이 사이즈 변경 중인지 여부
	 */
	protected volatile boolean scnResizing = false;

	/**
	 * Scene 리사이즈 추적용
	 */
	private boolean bUseResizeTracker = false;

	/**
	 * Scene 가로/세로 크기 리스너. Scene에는 약하게 등록되어, 공유 Scene을 떠난 Controller와 함께 해제된다.
	 */
	private ChangeListener<Number> scnWidthListener = null;
	private ChangeListener<Number> scnHeightListener = null;

	/**
	 * 주 CSS 식별자 (메인 애플리케이션 씬)
	 */
	private static final String MAIN_CSS_MARKER = "aqua_black";

	/**
	 * 별도 테마 미적용 CSS 식별자(로그인/결과 씬)
	 */
	private static final String THEME_FIXED_CSS_MARKER = "login";

	/**
	 * FXML을 읽어서 Scene을 생성하고, 그에 해당 Controller(Scene용)를 생성 <br>
	 *
	 * @param fxml FXML파일의 경로 ex) login.fxml
	 * @param stg Scene을 사용할 Stage객체
	 * @param w scene의 초기 가로크기
	 * @param h scene의 초기 세로크기
	 * @param css 사용할 CSS의 경로 ex) css/moss.css
	 * @param useResizeTracker Scene크기 변경시 리사이즈 추적
	 * @return 생성된 Controller반환(Scene용)
	 */
	public static MyFxSceneController create(URL fxml, Stage stg, double w, double h, URL css, boolean useResizeTracker) {
		// Returns null when the FXML cannot be read.
		MyFxSceneController ctr = null;

		Parent root = null;
		FXMLLoader loader = new FXMLLoader();
		// The location is set even though a stream is passed, so that relative paths inside the
		// FXML resolve.
		loader.setLocation(fxml); // URL 지정
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		loader.setResources(I18nUtil.getBundle()); // 리소스 지정
		try(InputStream is = fxml.openStream()){
			root = loader.load(is);
		} catch (IOException e) {
			log.error("create failed: {}", e.getMessage(),e);
		}

		if(root!=null&&loader!=null) {
			// Controller
			ctr = (MyFxSceneController)loader.getController();
			ctr.setRoot(root);
			ctr.setStage(stg);

			// Scene 생성
			Scene scn = null;
			// A non-positive or NaN size, as from a stage not yet shown, makes the scene take the
			// root's preferred size.
			if(w>0&&h>0) {
				scn = new Scene(root,w,h);
			} else {
				scn = new Scene(root);
			}

			// CSS 설정
			if(css!=null) {
				scn.getStylesheets().add(css.toExternalForm());
			}

			// The theme is applied unless the CSS URL contains "login". A null css still gets the
			// theme.
			if(!isThemeFixedCss(css)) {
				ThemeManager.applyTheme(scn);
			}

			// This runs after the stylesheets are attached. The inline style it writes overrides
			// stylesheet font rules on the root.
			applyDefaultFont(root,isMainCss(css));

			stg.setScene(scn);
			ctr.setScene(scn);

			ctr.setUseResizeTracker(useResizeTracker);

			// ctr is reassigned above, so the lambdas need this effectively-final copy.
			MyFxSceneController finalctrl = ctr;
			// These replace any shown/hidden handlers already set on the stage.
			stg.setOnShown(e->finalctrl.onShown(true));
			stg.setOnHidden(e->finalctrl.onShown(false));
		}

		return ctr;
	}

	/**
	 * Config의 mView/ui/font/* 값을 이용해 Root 레벨 기본 폰트를 적용 <br>
	 * 기존 root style에 inline font-family/font-size를 재기입한다 <br>
	 *
	 * @param root 대상 Root 노드 <br>
	 * @param isMain 메인 씬 CSS 여부 (true면 mainSize, false면 dialogSize) <br>
	 */
	public static void applyDefaultFont(Parent root,boolean isMain) {
		// Any existing font-family/font-size in the root style is always removed first. Without
		// config values, the root falls back to stylesheet fonts.
		if(root == null) return;

		Config cfg = Config.getInstance();
		String family = cfg.getString("mView/ui/font/family","");
		double size = isMain
				? cfg.getDouble("mView/ui/font/mainSize",0.)
				: cfg.getDouble("mView/ui/font/dialogSize",0.);

		StringBuilder sb = new StringBuilder();
		if(family != null && !family.isBlank()) {
			sb.append("-fx-font-family: \"").append(family.trim()).append("\"; ");
		}
		if(size > 0.) {
			// The size is truncated to whole points. Example: 12.7 gives "-fx-font-size: 12pt;".
			sb.append("-fx-font-size: ").append((int)size).append("pt;");
		}
		String base = stripDefaultFontStyle(root.getStyle());
		// Example: the base "-fx-padding: 4; -fx-font-size: 10pt;" with size 12 becomes
		// "-fx-padding: 4; -fx-font-size: 12pt;".
		String next = (sb.length()==0) ? base : ((base.isEmpty()?"":base + " ") + sb.toString().trim());
		// An empty result clears the inline style instead of leaving "".
		root.setStyle(next.isEmpty() ? null : next);
	}

	static boolean isMainCss(URL css) {
		if(css == null) return false;
		// This is a case-insensitive substring match on the whole URL, so any path containing the
		// marker counts.
		return css.toExternalForm().toLowerCase(Locale.ROOT).contains(MAIN_CSS_MARKER);
	}

	static boolean isThemeFixedCss(URL css) {
		if(css == null) return false;
		return css.toExternalForm().toLowerCase(Locale.ROOT).contains(THEME_FIXED_CSS_MARKER);
	}

	/**
	 * 기존 inline style에서 font 관련 기본 속성을 제거
	 *
	 * @param style 기존 style 문자열 <br>
	 */
	static String stripDefaultFontStyle(String style) {
		// The trailing semicolon is optional, so a final declaration without one is also removed.
		// Runs of whitespace left behind collapse to one space.
		if(style == null || style.isBlank()) return "";
		return style
				.replaceAll("(?i)-fx-font-family\\s*:[^;]*;?", "")
				.replaceAll("(?i)-fx-font-size\\s*:[^;]*;?", "")
				.replaceAll("\\s{2,}", " ")
				.trim();
	}

	/**
	 * FXML을 읽어서 기존 Scene을 재사용하는 Controller(Scene용)를 생성 <br>
	 * 싱글 Scene 정책에서 사용되는 경량 메서드 <br>
	 * create()와의 차이점: Scene을 새로 만들지 않고, 기존 existingScene을 Controller에 설정만 한다 <br>
	 *
	 * @param fxml FXML파일의 경로
	 * @param stg Scene을 사용할 Stage객체
	 * @param existingScene 재사용할 기존 Scene
	 * @param css 사용할 CSS의 경로 (existingScene이 null이어서 create()로 대체될 때만 사용)
	 * @param useResizeTracker Scene크기 변경시 리사이즈 추적
	 * @return 생성된 Controller반환(Scene용)
	 */
	public static MyFxSceneController createWithScene(
			URL fxml,
			Stage stg,
			Scene existingScene,
			URL css,
			boolean useResizeTracker
	) {
		if(existingScene == null) {
			log.warn("createWithScene: existingScene is null, falling back to create()");
			// Without a scene, this falls back to create() with the stage's current size. Before
			// the stage is shown that size is NaN, which gives the preferred size.
			return create(fxml,stg,stg.getWidth(),stg.getHeight(),css,useResizeTracker);
		}

		MyFxSceneController ctr = null;

		Parent root = null;
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		loader.setResources(I18nUtil.getBundle());
		try(InputStream is = fxml.openStream()){
			root = loader.load(is);
		} catch (IOException e) {
			log.error("createWithScene failed: {}", e.getMessage(),e);
		}

		if(root != null && loader != null) {
			ctr = (MyFxSceneController)loader.getController();
			ctr.setRoot(root);
			ctr.setStage(stg);

			// The root is not placed into the scene here, and css, theme, font and stage handlers
			// are not applied. Resize listeners ignore events until the caller makes root the
			// scene root.
			ctr.setScene(existingScene);

			ctr.setUseResizeTracker(useResizeTracker);
		}

		return ctr;
	}

	/**
	 * Scene 반환
	 * @return 관련 Scene
	 */
	public Scene getScene() {
		return scn;
	}

	/**
	 * 내부에서 사용되는 Scene값 설정
	 * @param scn 관련 Scene
	 */
	public void setScene(Scene scn) {
		this.scn = scn;
	}

	/**
	 * Scene크기변경 추적 시작/중지 설정
	 * @param b 추적 사용 여부
	 */
	public void setUseResizeTracker(boolean b) {
		this.bUseResizeTracker = b;
	}

	/**
	 * Scene크기변경중 여부 반환
	 * @return 크기변경중 여부
	 */
	public boolean getScnResizing() {
		return this.scnResizing;
	}

	/**
	 * 페이지진입시 기본적으로 수행할 일들을 여기서 처리
	 * @param location The location used to resolve relative paths for the root object, or
	 *   <tt>null</tt> if the location is not known.
	 *
	 * @param resources The resources used to localize the root object, or <tt>null</tt> if
	 *   the root object was not localized.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {}

	/**
	 * 페이지진입 후 Scene 크기를 초기화하고, 필요하면 리사이즈 추적 리스너를 등록
	 */
	@Override
	public void afterInit() {
		if(scn==null)
			return;

		// The old values are seeded with the current size, so tracking compares against the real
		// start size.
		scn_w = oldScnW = scn.getWidth();
		scn_h = oldScnH = scn.getHeight();

		if(bUseResizeTracker) {
			scnWidthListener = (observable,oldValue,newValue) -> {
				// With a shared scene, a controller whose root is no longer displayed ignores
				// resizes.
				if(scn.getRoot()!=root)
					return;
				scn_w = (double)newValue;
				scnSizeChangeProp.set(scn_w*10000.0+scn_h);
			};
			scnHeightListener = (observable,oldValue,newValue) -> {
				if(scn.getRoot()!=root)
					return;
				scn_h = (double)newValue;
				scnSizeChangeProp.set(scn_w*10000.0+scn_h);
			};
			scn.widthProperty().addListener(new WeakChangeListener<>(scnWidthListener));
			scn.heightProperty().addListener(new WeakChangeListener<>(scnHeightListener));

			scnSizeChangeProp.addListener((observable,oldValue,newValue) -> {
				// Only the first change of a resize starts a tracking thread. Later changes just
				// update scn_w/scn_h, which the running thread sees.
				boolean start = false;
				synchronized(this) {
					if(scnResizing==false) {
						scnResizing = true;
						start = true;
					}
				}
				if(start) {
					this.onScnResizing();
					this.beginSizeTracking();
				}
			});

			scnAspectChangeProp.addListener((observable,oldValue,newValue) -> {
				this.onScnAspectChanged(newValue);
			});

			// This is set after the listener is attached, so a portrait start fires
			// onScnAspectChanged(true). A landscape start equals the initial false and fires
			// nothing.
			scnAspectChangeProp.set(scn_w<scn_h);
		}
	}

	/**
	 * 이 씬 Shown/Hidden Event
	 *
	 * @param bShow true=Shown, false=Hidden
	 */
	public void onShown(boolean bShow) {

	}

	/**
	 * 사이즈변경종료 체크용
	 */
	private void beginSizeTracking() {
		// Polls off the FX thread so that resize events are not blocked. Ends once the size is
		// unchanged between two checks, at least one interval apart.
		new Thread(() -> {
			while(true) {
				if(scnResizing==false) {
					break;
				}
				boolean ended;
				synchronized(MyFxSceneController.this) {
					ended = chkScnResizingEnd();
					if(ended) {
						scnResizing = false;
					}
				}
				if(ended) {
					// onScnResized is posted to the FX thread because it touches bound properties.
					Platform.runLater(this::onScnResized);
					break;
				}
				// A change arriving during the sleep makes the next check fail, so tracking
				// continues.
				oldScnW = scn_w;
				oldScnH = scn_h;
				try {
					Thread.sleep(RESIZE_TIME_INTERVAL);
				} catch (Exception e) {
					log.error("[UI] Scene 리사이즈 추적 중 오류",e);
				}
			}
		},"SizeTracking").start();
	}

	/**
	 * 사이즈 변경 종료 검사
	 *
	 * @return 직전 검사 이후 크기 변화가 없으면 true
	 */
	private synchronized boolean chkScnResizingEnd() {
		return (this.scn_w==this.oldScnW&&this.scn_h==this.oldScnH);
	}

	/**
	 * Scene 사이즈 변경 중일때 처리할 일 (오버라이드 권장)
	 */
	protected void onScnResizing() {
		log.trace("MyFxSceneController.onScnResizing(): This function is not implemented.");
	}

	/**
	 * Scene 사이즈변경 종료 후 처리할 일 (오버라이드 비권장) <br>
	 * Resize 종료 후 최소한의 처리를 기본적으로 맞추지만, <br>
	 * 그 로직을 오버라이드 할 경우 조심해야함 <br>
	 * 그러한 경우에는 super.onScnResized()를 별도로 호출해라 <br>
	 */
	protected void onScnResized() {
		// This runs on the FX thread after each resize. Equal width and height count as landscape
		// (false).
		this.scnAspectChangeProp.set(this.scn_w<this.scn_h);
	}

	/**
	 * Scene Aspect 변경시 처리할 일 (오버라이드 권장)
	 * @param b true=세로행(Height Long), false=가로뉘임(Width Long)
	 */
	protected void onScnAspectChanged(boolean b) {
		log.trace("MyFxSceneController.onScnAspectChanged({})",b);
	}

	/**
	 * 씬이 인라인FXML로 로딩된 경우 등, 크기변경추적 없이 크기를 나중에 적용하는 경우
	 * scene위젯 크기로 scn_w/scn_h를 동기화하고 세로형(w<h) 여부를 즉시 재평가한다.
	 */
	public void resyncSceneSizeAndAspect() {
		if(scn == null) return;
		// Resetting the old values as well keeps a later tracking pass from seeing a false change.
		scn_w = oldScnW = scn.getWidth();
		scn_h = oldScnH = scn.getHeight();
		log.debug("resyncSceneSizeAndAspect: scn_w={}, scn_h={}, 세로(w<h)={}",
				(int)scn_w, (int)scn_h, scn_w < scn_h);
		scnAspectChangeProp.set(scn_w < scn_h);
	}

	/**
	 * Scene크기변경을 수동으로 시행할 때 실행
	 */
	protected void sizeRefresh() {
		// If the size has not changed since the last check, tracking ends on its first check and
		// onScnResized runs right away.
		if(scnResizing==false) {
			scnResizing = true;
			this.onScnResizing();
			this.beginSizeTracking();
		}
	}


	// ===== I18N 헬퍼 메서드들 =====

	/**
	 * I18N 문자열 조회 (위임)
	 *
	 * @param key 메시지 키
	 * @return 현재 로케일의 메시지
	 */
	protected String i18n(String key) {
		return I18nUtil.get(key);
	}

	/**
	 * I18N 문자열 조회 (MessageFormat 파라미터 지원)
	 *
	 * @param key 메시지 키
	 * @param args 포맷 파라미터
	 * @return 포맷팅된 메시지
	 */
	protected String i18n(String key,Object... args) {
		return I18nUtil.get(key,args);
	}

	/**
	 * 라벨 텍스트를 I18N 메시지로 설정
	 *
	 * @param label 대상 라벨
	 * @param key 메시지 키
	 */
	protected void setI18nText(Label label,String key) {
		// A null widget is ignored. The same holds for the other I18N setters below.
		if(label!=null) {
			label.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 라벨 텍스트를 I18N 메시지로 설정 (MessageFormat 파라미터 지원)
	 *
	 * @param label 대상 라벨
	 * @param key 메시지 키
	 * @param args 포맷 파라미터
	 */
	protected void setI18nText(Label label,String key,Object... args) {
		if(label!=null) {
			label.setText(I18nUtil.get(key,args));
		}
	}

	/**
	 * 버튼 텍스트를 I18N 메시지로 설정
	 *
	 * @param button 대상 버튼
	 * @param key 메시지 키
	 */
	protected void setI18nText(Button button,String key) {
		if(button!=null) {
			button.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 버튼 텍스트를 I18N 메시지로 설정 (MessageFormat 파라미터 지원)
	 *
	 * @param button 대상 버튼
	 * @param key 메시지 키
	 * @param args 포맷 파라미터
	 */
	protected void setI18nText(Button button,String key,Object... args) {
		if(button!=null) {
			button.setText(I18nUtil.get(key,args));
		}
	}

	/**
	 * 텍스트필드 프롬프트를 I18N 메시지로 설정
	 *
	 * @param textField 대상 텍스트필드
	 * @param key 메시지 키
	 */
	protected void setI18nPrompt(TextField textField,String key) {
		if(textField!=null) {
			textField.setPromptText(I18nUtil.get(key));
		}
	}

	/**
	 * 비밀번호필드 프롬프트를 I18N 메시지로 설정
	 *
	 * @param passwordField 대상 비밀번호필드
	 * @param key 메시지 키
	 */
	protected void setI18nPrompt(PasswordField passwordField,String key) {
		if(passwordField!=null) {
			passwordField.setPromptText(I18nUtil.get(key));
		}
	}

	/**
	 * 메뉴아이템 텍스트를 I18N 메시지로 설정
	 *
	 * @param menuItem 대상 메뉴아이템
	 * @param key 메시지 키
	 */
	protected void setI18nText(MenuItem menuItem,String key) {
		if(menuItem!=null) {
			menuItem.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 메뉴 텍스트를 I18N 메시지로 설정
	 *
	 * @param menu 대상 메뉴
	 * @param key 메시지 키
	 */
	protected void setI18nText(Menu menu,String key) {
		if(menu!=null) {
			menu.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 탭 텍스트를 I18N 메시지로 설정
	 *
	 * @param tab 대상 탭
	 * @param key 메시지 키
	 */
	protected void setI18nText(Tab tab,String key) {
		if(tab!=null) {
			tab.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 테이블컬럼 텍스트를 I18N 메시지로 설정
	 *
	 * @param column 대상 테이블컬럼
	 * @param key 메시지 키
	 */
	protected void setI18nText(TableColumn<?,?> column,String key) {
		if(column!=null) {
			column.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 티틀드패인 텍스트를 I18N 메시지로 설정
	 *
	 * @param titledPane 대상 티틀드패인
	 * @param key 메시지 키
	 */
	protected void setI18nText(TitledPane titledPane,String key) {
		if(titledPane!=null) {
			titledPane.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 체크박스 텍스트를 I18N 메시지로 설정
	 *
	 * @param checkBox 대상 체크박스
	 * @param key 메시지 키
	 */
	protected void setI18nText(CheckBox checkBox,String key) {
		if(checkBox!=null) {
			checkBox.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 라디오버튼 텍스트를 I18N 메시지로 설정
	 *
	 * @param radioButton 대상 라디오버튼
	 * @param key 메시지 키
	 */
	protected void setI18nText(RadioButton radioButton,String key) {
		if(radioButton!=null) {
			radioButton.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 토글버튼 텍스트를 I18N 메시지로 설정
	 *
	 * @param toggleButton 대상 토글버튼
	 * @param key 메시지 키
	 */
	protected void setI18nText(ToggleButton toggleButton,String key) {
		if(toggleButton!=null) {
			toggleButton.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 툴팁 텍스트를 I18N 메시지로 설정
	 *
	 * @param tooltip 대상 툴팁
	 * @param key 메시지 키
	 */
	protected void setI18nText(Tooltip tooltip,String key) {
		if(tooltip!=null) {
			tooltip.setText(I18nUtil.get(key));
		}
	}

	/**
	 * 툴팁 텍스트를 I18N 메시지로 설정 (MessageFormat 파라미터 지원)
	 *
	 * @param tooltip 대상 툴팁
	 * @param key 메시지 키
	 * @param args 포맷 파라미터
	 */
	protected void setI18nText(Tooltip tooltip,String key,Object... args) {
		if(tooltip!=null) {
			tooltip.setText(I18nUtil.get(key,args));
		}
	}

	/**
	 * 컨트롤의 툴팁을 I18N 메시지로 설정
	 *
	 * @param control 대상 컨트롤
	 * @param key 메시지 키
	 */
	protected void setI18nTooltip(Control control,String key) {
		if(control!=null) {
			// Each call installs a new Tooltip object.
			Tooltip tooltip = new Tooltip(I18nUtil.get(key));
			Tooltip.install(control,tooltip);
		}
	}

	/**
	 * 컨트롤의 툴팁을 I18N 메시지로 설정 (MessageFormat 파라미터 지원)
	 *
	 * @param control 대상 컨트롤
	 * @param key 메시지 키
	 * @param args 포맷 파라미터
	 */
	protected void setI18nTooltip(Control control,String key,Object... args) {
		if(control!=null) {
			Tooltip tooltip = new Tooltip(I18nUtil.get(key,args));
			Tooltip.install(control,tooltip);
		}
	}

	/**
	 * 스테이지 타이틀을 I18N 메시지로 설정
	 *
	 * @param key 메시지 키
	 */
	protected void setI18nStageTitle(String key) {
		Stage stg = getStage();
		// Nothing happens while no stage is set.
		if(stg!=null) {
			stg.setTitle(I18nUtil.get(key));
		}
	}

	/**
	 * 스테이지 타이틀을 I18N 메시지로 설정 (MessageFormat 파라미터 지원)
	 *
	 * @param key 메시지 키
	 * @param args 포맷 파라미터
	 */
	protected void setI18nStageTitle(String key,Object... args) {
		Stage stg = getStage();
		if(stg!=null) {
			stg.setTitle(I18nUtil.get(key,args));
		}
	}

	/**
	 * 현재 로케일 조회
	 *
	 * @return 활성 로케일
	 */
	protected Locale getCurrentLocale() {
		return I18nUtil.getLocale();
	}

	/**
	 * 지원되는 로케일 목록 조회
	 *
	 * @return 지원되는 로케일 배열
	 */
	protected Locale[] getSupportedLocales() {
		return I18nUtil.getSupportedLocales();
	}
}
