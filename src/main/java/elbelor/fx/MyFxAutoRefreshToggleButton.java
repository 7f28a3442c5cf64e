/*
 * A JavaFX control that stacks a toggle button over a thin progress bar and, while the button is
 * selected, calls a refresh callback once at once and then every interval. Selecting the button
 * starts a Timeline that fills the bar in 1% steps; each full bar resets it, runs the callback and
 * blinks the button. Deselecting the button, or calling stop(), halts the Timeline, hides the bar
 * and restores the button's opacity.
 */
package elbelor.fx;

import java.net.URL;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * 토글 버튼 + 진행 바 (하단에 가로로 기다란 진행바)
 */
public class MyFxAutoRefreshToggleButton extends VBox {
  private ToggleButton toggleButton;
  private ProgressBar progressBar;
  private Timeline progressTimeline;
  private double progress = 0.0;
  private Duration interval = Duration.seconds(10); // 10초 (기본값)
  private Runnable onRefresh;

  public MyFxAutoRefreshToggleButton() {
    initUI();
  }

  private void initUI() {
    // 토글 버튼
    toggleButton = new ToggleButton("Auto Refresh");
    toggleButton.setMaxHeight(Double.MAX_VALUE);
    toggleButton.setMaxWidth(Double.MAX_VALUE);
    VBox.setVgrow(toggleButton, Priority.ALWAYS);

    // 가로로 기다란 진행 바
    progressBar = new ProgressBar(0);
    progressBar.setPrefHeight(9);
    progressBar.setPrefWidth(120);
    progressBar.setVisible(false); // 초기에는 숨김
    // Unmanaged as well as invisible, so the hidden bar takes no layout space and the button can
    // grow to fill the VBox.
    progressBar.setManaged(false); // 레이아웃에서 제외
    
    setSpacing(1.0);
    getChildren().addAll(toggleButton, progressBar);

    // 토글 버튼 동작
    toggleButton.setOnAction(event -> {
      if (toggleButton.isSelected()) {
        startProgress();
      } else {
        stopProgress();
        progressBar.setVisible(false);
        progressBar.setManaged(false);
        toggleButton.setOpacity(1.0); // 투명도 초기화
      }
    });
  }

  // 주기 변경을 위한 메서드
  public void setInterval(Duration interval) {
    // Read only when startProgress builds the Timeline, so a change made while running takes
    // effect after the button is next switched on.
    this.interval = interval;
  }

  public void setOnRefresh(Runnable onRefresh) {
    this.onRefresh = onRefresh;
  }
  
  public void setToggleButton(URL imgurl, String text, double w, double h) {
    toggleButton.setText(text);
    toggleButton.setPrefWidth(w);
    toggleButton.setPrefHeight(h);
    toggleButton.setContentDisplay(ContentDisplay.TOP);
    // Text sits above nothing and below the image only when both exist; with just an image, or
    // just text, the content is centered.
    if(imgurl==null || text==null || text.isEmpty()) {
      toggleButton.setContentDisplay(ContentDisplay.CENTER);
    }
    if(imgurl!=null) {
      // The image keeps its aspect ratio, and clicks anywhere within its bounds count as hits on
      // it.
      ImageView iv = new ImageView(imgurl.toString());
      iv.setPreserveRatio(true);
      iv.setPickOnBounds(true);
      toggleButton.setGraphic(iv);
    }
  }
  
  private void startProgress() {
    progress = 0.0;
    progressBar.setProgress(0);
    progressBar.setVisible(true);
    progressBar.setManaged(true);
    
    // 전체 주기의 1.0%
    double updateRate = 0.01; 
    // 전체 주기의 1.0% 단위로 업데이트
    double intervalMs = interval.toMillis();
    // Each step is 1% of the interval, e.g. 10 s gives a 100 ms KeyFrame, so about 100 steps fill
    // the bar.
    double updateInterval = intervalMs * updateRate;

    if (onRefresh != null) {
      // The callback fires as soon as the button is switched on, not only after the first full
      // cycle.
      onRefresh.run();
    }

    progressTimeline = new Timeline(
      new KeyFrame(Duration.millis(updateInterval), event -> {
        progress += updateRate;
        progressBar.setProgress(progress);

        // A full bar restarts from zero inside the same KeyFrame, so the indefinitely repeating
        // Timeline keeps producing refresh cycles.
        if (progress >= 1.0) {
          progress = 0.0;
          progressBar.setProgress(0);

          if (onRefresh != null) {
            onRefresh.run();
          }

          // 불투명도 깜빡임 효과
          blinkOnce();
        }
      })
    );
    // The single KeyFrame repeats, firing once per step, until stopProgress stops it.
    progressTimeline.setCycleCount(Timeline.INDEFINITE);
    progressTimeline.play();
  }

  private void stopProgress() {
    // Null until the button is first selected, e.g. when stop() is called before any start.
    if (progressTimeline != null) {
      progressTimeline.stop();
    }
  }

  private void blinkOnce() {
    // One 0.4 s cycle dips the button's opacity to 0.3 and back, marking each refresh.
    Timeline blinkTimeline = new Timeline(
      new KeyFrame(Duration.seconds(0), event -> toggleButton.setOpacity(1.0)),  // 시작: 완전 불투명
      new KeyFrame(Duration.seconds(0.2), event -> toggleButton.setOpacity(0.3)),  // 0.2초 후: 투명해짐
      new KeyFrame(Duration.seconds(0.4), event -> toggleButton.setOpacity(1.0))   // 0.4초 후: 다시 불투명
    );
    blinkTimeline.setCycleCount(1);
    blinkTimeline.play();
  }

  public boolean isActive() {
    return toggleButton.isSelected();
  }

  public void stop() {
    // setSelected does not fire the button's action handler, so the same cleanup it performs is
    // repeated here.
    toggleButton.setSelected(false);
    stopProgress();
    progressBar.setVisible(false);
    progressBar.setManaged(false);
    toggleButton.setOpacity(1.0); // 투명도 초기화
  }
}
