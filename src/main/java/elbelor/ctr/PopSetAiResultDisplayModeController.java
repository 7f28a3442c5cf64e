/*
 * Lets the user choose how AI results are displayed, stored as a string under the config key
 * "bus/diagnosis/displaymode". initialize fills the combo box with every mode string and
 * preselects the saved mode. The apply button writes the selection, saves asynchronously and
 * closes the stage.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;

public class PopSetAiResultDisplayModeController extends MyFxSceneController {

	@FXML
	ComboBox<String> fxModeComboBox;
	
	@FXML
	Button fxApplyAndCloseBtn;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxModeComboBox.getItems().addAll(Enums.AIResultDisplayMode.getStrings());
		Enums.AIResultDisplayMode previousMode = Enums.AIResultDisplayMode.BIRADs;
		try
		{
			// A missing or unrecognised stored value throws, and the mode falls back to BIRADs.
			previousMode = Enums.AIResultDisplayMode.getType(Config.getInstance().getString("bus/diagnosis/displaymode"));
		}
		catch (Exception e)
		{
			previousMode = Enums.AIResultDisplayMode.BIRADs;
		}
		fxModeComboBox.setValue(previousMode.toString());
	}
	
	@FXML
	private void fxApplyAndCloseBtnButtonAction()
	{
		String curMode = fxModeComboBox.getValue();
		Config.getInstance().setString("bus/diagnosis/displaymode", curMode);
		Config.getInstance().SaveAsync();
		getStage().close();
	}
}
