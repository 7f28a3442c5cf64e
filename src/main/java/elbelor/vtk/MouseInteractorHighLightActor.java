/*
 * Picks the actor under a left click in the interactor's first renderer and highlights it by
 * raising its diffuse and specular lighting. It restores the previously picked actor from a saved
 * copy of its property. The picked actor, or null for a click on empty space, is then passed to an
 * optional listener on the JavaFX application thread.
 */
package elbelor.vtk;

import javafx.application.Platform;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkPropPicker;
import vtk.vtkProperty;
import vtk.vtkRenderer;

public class MouseInteractorHighLightActor extends vtkInteractorStyleTrackballCamera implements AutoCloseable {
	protected Logger log = LoggerFactory.getLogger(getClass());

	Color colorPicked = new Color(1., 0., 0., 1.);
	Color colorPickedSpecular = new Color(1., 1., 1., 1.);
	
	public interface GetPickedActorListener {
		public void setPickedActor(vtkActor actor);
	}
	GetPickedActorListener lsnrGetPickedActor = null;
	public void setLsnrGetPickedActor(GetPickedActorListener lsnrGetPickedActor) {
		this.lsnrGetPickedActor = lsnrGetPickedActor;
	}
	
	@Override
	public void close() {
		if(this.lastPickedProperty != null) {
			this.lastPickedProperty.Delete();
			this.lastPickedProperty = null;
		}
	}
	
	@Override
	public void OnLeftButtonDown() {
		pickActorOnEDT();
	}

	public void pickActorOnEDT() {
		try {
			int[] clickPos = this.GetInteractor().GetEventPosition();
			
			vtkRenderer renderer = this.GetInteractor().GetRenderWindow().GetRenderers().GetFirstRenderer();
			vtkPropPicker picker = new vtkPropPicker();
			picker.Pick(clickPos[0], clickPos[1], 0, renderer);
	
			pick(picker.GetActor());
			
			if (lsnrGetPickedActor != null) {
				log.trace("style setPickedActor - {}", lastPickedActor);
	
				// Copied to a local because the lambda needs an effectively final value, and
				// lastPickedActor may change before runLater runs it.
				vtkActor picked = lastPickedActor;
				Platform.runLater( () -> lsnrGetPickedActor.setPickedActor(picked) );
			}
		} catch (Throwable e) { //NOSONAR
			log.debug("VTK actor picking failed: {}", e.getMessage(), e);
		}
	}

	private vtkActor lastPickedActor = null;
	/**
	 * Holds a deep copy of the highlighted actor's original property; close deletes it.
	 */
	private vtkProperty lastPickedProperty = new vtkProperty(); 
	public void pick(vtkActor actor) {
		// Clicking the highlighted actor again returns here, so its saved property is not
		// overwritten with the highlighted one.
		if (lastPickedActor == actor)
			return;
		
		if (lastPickedActor != null) {
			// Puts the previous actor's saved settings back before the saved copy is reused for
			// the new actor.
			lastPickedActor.GetProperty().DeepCopy(lastPickedProperty);
		}
		
		lastPickedActor = actor;
		
		if (lastPickedActor != null) {
			log.trace("Picked");
			
			lastPickedProperty.DeepCopy(lastPickedActor.GetProperty());
			
			lastPickedActor.GetProperty().SetDiffuse(1);
			lastPickedActor.GetProperty().SetSpecular(1);
			lastPickedActor.GetProperty().SetSpecularColor(colorPickedSpecular.getRed(), colorPickedSpecular.getGreen(), colorPickedSpecular.getBlue() );
			lastPickedActor.GetProperty().SetSpecularPower(200);
		} else {
			log.trace("No-Picked");
		}
	}
}
