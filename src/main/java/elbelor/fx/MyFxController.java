package elbelor.fx;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.stage.Stage;

import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller 기본 클래스 (root/stage 보관)
 */
public class MyFxController implements Initializable {
	private static final Logger logger = LoggerFactory.getLogger(MyFxController.class);

	/** FXML root */
	protected Parent root = null;
	/** 소속 Stage */
	protected Stage stg = null;

	/**
	 * FXML을 읽어 Controller를 생성 (Scene은 만들지 않음) <br>
	 * @param fxml FXML 경로
	 * @param stg 사용할 Stage
	 * @param parent 부모 Controller
	 * @return 생성된 Controller, 실패시 null
	 */
	public static MyFxController create(URL fxml, Stage stg, MyFxController parent) {
		if(fxml==null)
			return null;
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(fxml);
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		loader.setResources(I18nUtil.getBundle());
		try(InputStream in = fxml.openStream()) {
			Parent root = loader.load(in);
			MyFxController ctr = loader.getController();
			if(ctr==null)
				return null;
			ctr.setRoot(root);
			ctr.setStage(stg);
			return ctr;
		} catch (IOException|RuntimeException e) {
			logger.error("create failed: {}", e.getMessage(), e);
			return null;
		}
	}

	public Parent getRoot() {
		return root;
	}

	public void setRoot(Parent root) {
		this.root = root;
	}

	public Stage getStage() {
		return stg;
	}

	public void setStage(Stage stg) {
		this.stg = stg;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {}

	/**
	 * FXML 로드 및 Stage/Scene 지정 후 호출
	 */
	public void afterInit() {}
}
