/*
 * Turns multi-touch events from a cover touch panel into a list of named DJ controls (buttons,
 * sliders and XY pads), and drives a 64-position LED strip through sysfs nodes. getComponentInfo
 * rotates each pointer into panel coordinates and maps it onto a grid of 6 lines by 8 columns. It
 * then calls the press or move handler for the current PanelMode; that handler fills the pointer's
 * reusable ComponentInfo slot and appends it to a shared list. Toggle buttons keep their latched
 * state in ButtonState. The set*State methods edit one of four per-mode LED pages in place and
 * write it out with setLedDev, while setPanelMode chooses which page is shown.
 */
package com.cyrero.hero;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Has only static members and state, so every user shares the same pointer slots, toggle states,
 * result list and LED pages.
 */
public class CoverAPI {
	
	/**
	 * Sysfs node that setLedDev writes with a 64-character pattern followed by a newline.
	 */
	private static final String LED_DEV_PATH = "/sys/class/led_F1XK22/device_info/brightness";
	/**
	 * getDevState reads this node; the panel counts as online only when the node holds exactly
	 * "ONLINE\n".
	 */
	private static final String TP_DEV_STATE_PATH = "/sys/dev-info_touch/plugState";
	/**
	 * openDev writes "1" to this node and closeDev writes "0".
	 */
	private static final String TP_DEV_SWITCH_PATH = "/sys/dev-info_touch/switch";
	
	/**
	 * getComponentInfo subtracts these offsets from the rotated touch coordinates; YOFFSET moves
	 * the panel origin 100 units along the raw screen x axis.
	 */
	static final float XOFFSET = 0;
	static final float YOFFSET = 100;
	/**
	 * Panel size in rotated coordinates: getPanelLine divides x by 540 into six lines of 90 units,
	 * and getPanelColumn divides y by 960 into eight columns of 120 units.
	 */
	static final float XLENGTH = 540;
	static final float YLENGTH = 960;
	
	static final int MAX_FINGER = 10;
	
    /**
     * Holds 1080 until initFromContext replaces it with the display height; the raw screen y is
     * subtracted from it to give panel x.
     */
    static private int screenHeight = 1080;
    
	/**
	 * Decides which handlers getComponentInfo calls on press and move, and which LED page
	 * setPanelMode writes.
	 */
	public enum PanelMode {
		MIXER,
		HOTCUES,
		FX,
		SAMPLER,
	}
	
	/**
	 * Mode used for touch decoding; only setPanelMode changes it.
	 */
	private static PanelMode cur_mode = PanelMode.MIXER;
	
	/**
	 * Latched values for toggle buttons, always 0 or 1. On each press a handler sets a field below
	 * 0.9 to 1 and any other field to 0, then copies the new value into the pointer's x_value, so
	 * successive presses alternate. The fields are shared by all pointers and keep their values
	 * across mode switches.
	 */
	public static class ButtonState {
		static float HCA1 = 0;
		static float HCA2 = 0;
		static float HCA3 = 0;
		static float HCA4 = 0;
		static float HCA5 = 0;
		static float HCA6 = 0;
		static float HCA7 = 0;
		static float HCA8 = 0;
		static float HCB1 = 0;
		static float HCB2 = 0;
		static float HCB3 = 0;
		static float HCB4 = 0;
		static float HCB5 = 0;
		static float HCB6 = 0;
		static float HCB7 = 0;
		static float HCB8 = 0;
		static float HCA = 0;
		static float HCB = 0;
		static float SAA1 = 0;
		static float SAA2 = 0;
		static float SAA3 = 0;
		static float SAA4 = 0;
		static float SAB1 = 0;
		static float SAB2 = 0;
		static float SAB3 = 0;
		static float SAB4 = 0;
		static float SAAC = 0;
		static float SAAE = 0;
		static float SABC = 0;
		static float SABE = 0;
		static float HSA = 0;
		static float HSB = 0;
		static float FXA = 0;
		static float FXB = 0;
	}
	
	
	//XK22 LED page setting, according to this to set LEDs on/off, easy to use in different mode
	private static StringBuffer MIX_PAGE = new StringBuffer("0000000010010100000000000000000000000000001000000000000000000000");
	/**
	 * Each page holds one character per LED position, 64 in all, with '1' meaning lit. The
	 * set*State methods rewrite ranges of these buffers in place, so a page keeps its last pattern
	 * while another mode is shown and setPanelMode can show it again unchanged.
	 */
	private static StringBuffer HC_PAGE  = new StringBuffer("0000000011110000000000000000000000000000000100000000000000000000");
	private static StringBuffer SA_PAGE  = new StringBuffer("0000000011110000000000000000000000000000100000000000000000000000");
	private static StringBuffer FX_PAGE  = new StringBuffer("0000000001010000000000000000000000000000010000000000000000000000");
	
	/**
	 * Region a decoded control belongs to; each A/B pair splits the same set of controls between
	 * the two decks.
	 */
	public static enum PanelArea {
		MODE_SELECT,
		MIXER_A,
		MIXER_B,
		HOTCUES_A,
		HOTCUES_B,
		FX_A,
		FX_B,
		SAMPLER_A,
		SAMPLER_B,
	}
	
	/**
	 * Constants from all the id enums are stored in the untyped ComponentId.id field and compared
	 * by reference, so HotCues_Id.HC and ModeSelect_Id.HC are different values even though they
	 * share a name.
	 */
	public static enum Mixer_Id {
		MXL,
		MXM,
		MXH,
		MXV,
	}
	public static enum Sampler_Id {
		SAL,
		SA,
		SAR,
		SAV,
		SA1,
		SA2,
		SA3,
		SA4,
		SAC,
		SAE,
	}
	public static enum HotCues_Id {
		HCL,
		HC,
		HCR,
		HC1,
		HC2,
		HC3,
		HC4,
		HC5,
		HC6,
		HC7,
		HC8,
	}
	public static enum ModeSelect_Id {
		HSA,
		HSB,
		HC,
		MX,
		FX,
		SA,
	}
	public static enum Fx_Id {
		FXL,
		FX,
		FXR,
		FXXY,
	}
	/**
	 * BUTTON is assigned on a press, SLIDER and PAD on a move. When a slot is a touched SLIDER,
	 * getComponentInfo keeps updating it through updateXvalue and does not look up the cell under
	 * the finger again.
	 */
	public static enum ComponentType {
		BUTTON,
		SLIDER,
		PAD,
	}
	
	/**
	 * One reusable slot per pointer id 0 to 9, indexed by the MotionEvent pointer id. Slots keep
	 * their fields between events, so a move handler sees what the same finger pressed earlier.
	 * List entries are references to these slots, not copies.
	 */
	public static ComponentInfo[] djcom = { new ComponentInfo(),new ComponentInfo(),new ComponentInfo(),new ComponentInfo(),new ComponentInfo(),
		                                    new ComponentInfo(),new ComponentInfo(),new ComponentInfo(),new ComponentInfo(),new ComponentInfo() };
	
	/**
	 * Result list that each getComponentInfo call rebuilds and returns directly. Its entries point
	 * into djcom and the next call clears the same object, so a caller must finish reading it
	 * before passing in another event.
	 */
	public static ArrayList List = new ArrayList();
	
	public static int getCoverDeviceId(MotionEvent event) {
		 return event.getDeviceId();
	}
	
	/**
	 * Maps panel y to one of eight equal columns. Example: y = 300 gives 300/960 = 0.3125, which
	 * lies in [0.25, 0.375) and returns 2. A y of 960 or more returns -1; negative values never
	 * arrive because getComponentInfo clamps y at 0.
	 */
	public static int getPanelColumn(float y) {
		float yscale = y/YLENGTH;
		
		if (yscale < 0.125)
			return 0;
		else if (yscale < 0.25 && yscale >= 0.125)
			return 1;
		else if (yscale < 0.375 && yscale >= 0.25)
			return 2;
		else if (yscale < 0.5 && yscale >= 0.375)
			return 3;
		else if (yscale < 0.625 && yscale >= 0.5)
			return 4;
		else if (yscale < 0.75 && yscale >= 0.625)
			return 5;
		else if (yscale < 0.875 && yscale >= 0.75)
			return 6;
		else if (yscale < 1  && yscale >= 0.875)
			return 7;
		else
			return -1;
	}
	
	public static int getPanelLine(float x) {
		float xscale = x/XLENGTH;

		if (xscale < 1.0/6)
			return 0;
		else if (xscale < 2.0/6 && xscale >= 1.0/6)
			return 1;
		else if (xscale < 3.0/6 && xscale >= 2.0/6)
			return 2;
		else if (xscale < 4.0/6 && xscale >= 3.0/6)
			return 3;
		else if (xscale < 5.0/6 && xscale >= 4.0/6)
			return 4;
		else if (xscale < 1 && xscale >= 5.0/6)
			return 5;
		else
			return -1;
	}
	
	/*
	 * pad in mode select panel
	 */
	public static int parseModeSelAreaLine(float xPanel) {
		float xscale = (float) (xPanel - 360.0)/(float) 180.0;
		if (xscale < 1.0/10)
			return 0;
		else if (xscale < 2.0/10 && xscale > 1.0/10)
			return 1;
		else if (xscale < 3.0/10 && xscale > 2.0/10)
			return 2;
		else if (xscale < 4.0/10 && xscale > 3.0/10)
			return 3;
		else if (xscale < 5.0/10 && xscale > 4.0/10)
			return 4;
		else if (xscale < 6.0/10 && xscale > 5.0/10)
			return 5;
		else if (xscale < 7.0/10 && xscale > 6.0/10)
			return 6;
		else if (xscale < 8.0/10 && xscale > 7.0/10)
			return 7;
		else if (xscale < 9.0/10 && xscale > 8.0/10)
			return 8;
		else if (xscale < 1 && xscale > 9.0/10)
			return 9;
		else
			return -1;
	}

	/**
	 * Splits the mode-select block along y into fifteen bands of 16 units. The block starts at y =
	 * 360 (the start of column 3) and spans 240 units to the end of column 4. Example: y = 400
	 * gives 40/240 ≈ 0.167, which lies in (2/15, 3/15) and returns band 2.
	 */
	public static int paseModeSelAreaColumn(float yPanel) {
		float yscale = (float) (yPanel - 360.0)/(float) 240.0;
		
		if (yscale < 1.0/15)
			return 0;
		else if (yscale < 2.0/15 && yscale > 1.0/15)
			return 1;
		else if (yscale < 3.0/15 && yscale > 2.0/15)
			return 2;
		else if (yscale < 4.0/15 && yscale > 3.0/15)
			return 3;
		else if (yscale < 5.0/15 && yscale > 4.0/15)
			return 4;
		else if (yscale < 6.0/15 && yscale > 5.0/15)
			return 5;
		else if (yscale < 7.0/15 && yscale > 6.0/15)
			return 6;
		else if (yscale < 8.0/15 && yscale > 7.0/15)
			return 7;
		else if (yscale < 9.0/15 && yscale > 8.0/15)
			return 8;
		else if (yscale < 10.0/15 && yscale > 9.0/15)
			return 9;
		else if (yscale < 11.0/15 && yscale > 10.0/15)
			return 10;
		else if (yscale < 12.0/15 && yscale > 11.0/15)
			return 11;
		else if (yscale < 13.0/15 && yscale > 12.0/15)
			return 12;
		else if (yscale < 14.0/15 && yscale > 13.0/15)
			return 13;
		else if (yscale < 1 && yscale > 14.0/15)
			return 14;
		else
			return -1;
	}
		
	public static void processModelSelect(int line, int column, float x, float y, int pid) {
		switch (column) {
		case 3:
		case 4:
			switch (line) {
			case 4:
			case 5:
				int modeSelLine = parseModeSelAreaLine(x);
				int modeSelColumn = paseModeSelAreaColumn(y);
				if(modeSelLine >= 0 && modeSelColumn >= 0) {
					switch (modeSelLine) {
					case 1:
					case 2:
					case 3:
						switch (modeSelColumn) {
						case 6:
						case 7:
						case 8:
							djcom[pid].panelArea = PanelArea.MODE_SELECT;
							djcom[pid].type = ComponentType.BUTTON;
							djcom[pid].id = ModeSelect_Id.SA;
							break;
						default:
							return;
						}
						break;
					case 4:
					case 5:
					case 6:
						switch (modeSelColumn) {
						case 1:
						case 2:
						case 3:
							djcom[pid].panelArea = PanelArea.MODE_SELECT;
							djcom[pid].type = ComponentType.BUTTON;
							djcom[pid].id = ModeSelect_Id.HC;
							break;
						case 6:
						case 7:
						case 8:
							djcom[pid].panelArea = PanelArea.MODE_SELECT;
							djcom[pid].type = ComponentType.BUTTON;
							djcom[pid].id = ModeSelect_Id.MX;
							break;						
						case 11:
						case 12:
						case 13:
							djcom[pid].panelArea = PanelArea.MODE_SELECT;
							djcom[pid].type = ComponentType.BUTTON;
							djcom[pid].id = ModeSelect_Id.FX;
							break;
						default:
							return;
						}
						break;
					case 7:
					case 8:
					case 9:
						switch (modeSelColumn) {
						case 4:
						case 5:
						case 6:
							djcom[pid].panelArea = PanelArea.MODE_SELECT;
							djcom[pid].type = ComponentType.BUTTON;
							djcom[pid].id = ModeSelect_Id.HSA;
							// Toggles the latch and sends the new value as x_value; setHSAState
							// later reads it against the same 0.9 threshold to light or clear the
							// indicator.
							if(ButtonState.HSA < 0.9){
								djcom[pid].x_value = 1;
								ButtonState.HSA = 1;
							}
							else{
								djcom[pid].x_value = 0;
								ButtonState.HSA = 0;
							}
							break;
						case 8:
						case 9:
						case 10:
							djcom[pid].panelArea = PanelArea.MODE_SELECT;
							djcom[pid].type = ComponentType.BUTTON;
							djcom[pid].id = ModeSelect_Id.HSB;
							if(ButtonState.HSB < 0.9){
								djcom[pid].x_value = 1;
								ButtonState.HSB = 1;
							}
							else{
								djcom[pid].x_value = 0;
								ButtonState.HSB = 0;
							}
							break;
						default:
							return;
						}
						break;
					default:
						return;
					}
					// Reached only when an inner case matched. Marking the slot touched lets
					// processUp report the release later.
					djcom[pid].touched = true;
					List.add(djcom[pid]);
				}
				break;
			default:
				break;
			
			}
			break;
		default:
			break;			
	}
  }
		
	/**
	 * A press in mixer mode adds nothing here; mixer controls are reported only from move events
	 * through processMixerMove, and processModelSelect still handles the mode-select block.
	 */
	public static void processMixerTouch(int line, int column, int pid) {
	
	}
	
	public static void processHotcuesTouch(int line, int column, int pid) {
		switch(column) {
		case 0:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC5;
				djcom[pid].x_value = 1;
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC1;
				djcom[pid].x_value = 1;
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HCL;
			break;
			default:
				return;
			}
			break;
		case 1:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC6;
				djcom[pid].x_value = 1;
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC2;
				djcom[pid].x_value = 1;
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC;
				if(ButtonState.HCA < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.HCA = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.HCA = 0;
				}
				break;
	        default:
	        	return;
			}
			break;
		case 2:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC7;
				djcom[pid].x_value = 1;
				break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC3;
				djcom[pid].x_value = 1;
				break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HCR;
			break;
	        default:
	        	return;
			}
			break;
		case 3:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC8;
				djcom[pid].x_value = 1;
				break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC4;
				djcom[pid].x_value = 1;
				break;
			default:
		        return;
			}
			break;
		case 4:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC5;
				djcom[pid].x_value = 1;
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC1;
				djcom[pid].x_value = 1;
			break;
	        default:
	        	return;
			}
			break;
		case 5:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC6;
				djcom[pid].x_value = 1;
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC2;
				djcom[pid].x_value = 1;
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HCL;
			break;
	        default:
	        	return;
			}
			break;
		case 6:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC7;
				djcom[pid].x_value = 1;
				break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC3;
				djcom[pid].x_value = 1;
				break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC;
				if(ButtonState.HCB < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.HCB = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.HCB = 0;
				}
			break;
	        default:
	        	return;
			}
			break;
		case 7:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC8;
				djcom[pid].x_value = 1;
				break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HC4;
				djcom[pid].x_value = 1;
				break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.HOTCUES_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = HotCues_Id.HCR;
			break;
	        default:
	        	return;	
			}
			break;
		default:
	        return;
		}
		// Every cell without a matching case has already returned, so only matched controls are
		// marked and listed.
		djcom[pid].touched = true;
		List.add(djcom[pid]);
	}
	
	public static void processFXTouch(int line, int column, int pid) {
		switch(column) {
		case 0:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.FX_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Fx_Id.FXL;
			break;
			default:
		        return;
			}
			
			break;
		case 1:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.FX_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Fx_Id.FX;
				// setFX_AState also reads this latched FXA value to decide whether the pad LEDs
				// stay lit after the finger lifts.
				if(ButtonState.FXA < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.FXA = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.FXA = 0;
				}
			break;
		    default:
		        return;
			}
			break;
		case 2:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.FX_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Fx_Id.FXR;
			break;
			default:
		        return;
			}
			break;
		case 5:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.FX_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Fx_Id.FXL;
			break;
			default:
		        return;
			}
			break;
		case 6:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.FX_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Fx_Id.FX;
				if(ButtonState.FXB < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.FXB = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.FXB = 0;
				}
			break;
			default:
		        return;
			}
			break;
		case 7:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.FX_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Fx_Id.FXR;
			break;
			default:
		        return;
			}
			break;
		default:
	        return;
	}
	djcom[pid].touched = true;
	List.add(djcom[pid]);
	}
	
	public static void processSamplerTouch(int line, int column, int pid) {
		switch(column) {
		case 0:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAL;
			break;
			default:
		        return;
			}
			break;
		case 1:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA3;
				if(ButtonState.SAA3 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAA3 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAA3 = 0;
				}
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA1;
				if(ButtonState.SAA1 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAA1 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAA1 = 0;
				}
				
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA;
			break;
			default:
				return;
			}
			break;
		case 2:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA4;
				if(ButtonState.SAA4 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAA4 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAA4 = 0;
				}
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA2;
				if(ButtonState.SAA2 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAA2 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAA2 = 0;
				}
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAR;
			break;
		    default:
		        return;
			}
			break;
		case 3:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAE;
				if(ButtonState.SAAE < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAAE = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAAE = 0;
				}
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAC;
				if(ButtonState.SAAC < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAAC = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAAC = 0;
				}
			break;
			default:
		        return;
			}
			break;
		case 4:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAE;
				if(ButtonState.SABE < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SABE = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SABE = 0;
				}
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAC;
				if(ButtonState.SABC < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SABC = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SABC = 0;
				}
			break;
			default:
		        return;
			}
			break;
		case 5:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA3;
				if(ButtonState.SAB3 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAB3 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAB3 = 0;
				}
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA1;
				if(ButtonState.SAB1 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAB1 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAB1 = 0;
				}
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAL;
			break;
	        default:
	        	return;
			}
			break;
		case 6:
			switch (line) {
			case 0:
			case 1:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA4;
				if(ButtonState.SAB4 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAB4 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAB4 = 0;
				}
			break;
			case 2:
			case 3:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA2;
				if(ButtonState.SAB2 < 0.9){
					djcom[pid].x_value = 1;
					ButtonState.SAB2 = 1;
				}
				else{
					djcom[pid].x_value = 0;
					ButtonState.SAB2 = 0;
				}
			break;
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SA;
			break;
			default:
		        return;
			}
			break;
		case 7:
			switch (line) {
			case 4:
			case 5:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.BUTTON;
				djcom[pid].id = Sampler_Id.SAR;
			break;
			default:
		        return;
			}
			break;
		default:
	        return;
		}
		djcom[pid].touched = true;
		List.add(djcom[pid]);
	}
	
	public static void processMixerMove(int line, int column, float x, float y, int pid) {
		switch(column) {		
		case 0:
			djcom[pid].panelArea = PanelArea.MIXER_A;
			djcom[pid].type = ComponentType.SLIDER;
			djcom[pid].id = Mixer_Id.MXL;
			djcom[pid].x_value = x/540;
			break;
		case 1:
			djcom[pid].panelArea = PanelArea.MIXER_A;
			djcom[pid].type = ComponentType.SLIDER;
			djcom[pid].id = Mixer_Id.MXM;
			djcom[pid].x_value = x/540;
			break;
		case 2:
			djcom[pid].panelArea = PanelArea.MIXER_A;
			djcom[pid].type = ComponentType.SLIDER;
			djcom[pid].id = Mixer_Id.MXH;
			djcom[pid].x_value = x/540;
			break;
		case 3:
			switch(line) {
			case 4:
			case 5:
				return;
			default:
				djcom[pid].panelArea = PanelArea.MIXER_A;
				djcom[pid].type = ComponentType.SLIDER;
				djcom[pid].id = Mixer_Id.MXV;
				djcom[pid].x_value = (float) (x/360.0);
			}
			break;
		case 4:
			switch(line) {
			case 4:
			case 5:
				return;
			default:
				djcom[pid].panelArea = PanelArea.MIXER_B;
				djcom[pid].type = ComponentType.SLIDER;
				djcom[pid].id = Mixer_Id.MXV;
				djcom[pid].x_value = (float) (x/360.0);
			}
			break;
		case 5:
			djcom[pid].panelArea = PanelArea.MIXER_B;
			djcom[pid].type = ComponentType.SLIDER;
			djcom[pid].id = Mixer_Id.MXL;
			djcom[pid].x_value = x/540;
			break;
		case 6:
			djcom[pid].panelArea = PanelArea.MIXER_B;
			djcom[pid].type = ComponentType.SLIDER;
			djcom[pid].id = Mixer_Id.MXM;
			djcom[pid].x_value = x/540;
			break;
		case 7:
			djcom[pid].panelArea = PanelArea.MIXER_B;
			djcom[pid].type = ComponentType.SLIDER;
			djcom[pid].id = Mixer_Id.MXH;
			djcom[pid].x_value = x/540;
			break;
		default:
			return;
		}
		djcom[pid].touched = true;
		List.add(djcom[pid]);
	}
	
	public static void processFxMove(int line, int column, float x, float y, int pid) {
		switch (line) {

		case 0:
		case 1:
		case 2:
		case 3:
			switch(column) {
			case 0:
			case 1:
			case 2:
			case 3:
				// A pointer still pressing something in deck B's area, or still pressing a button,
				// is not moved onto deck A's pad; it stays where it is until released.
				if (djcom[pid].panelArea == PanelArea.FX_B || djcom[pid].type == ComponentType.BUTTON){
					if(djcom[pid].touched) 
						return;
				}
				djcom[pid].panelArea = PanelArea.FX_A;
				djcom[pid].type = ComponentType.PAD;
				djcom[pid].id = Fx_Id.FXXY;

				djcom[pid].y_value  = (float) (x/360.0);
				if(djcom[pid].y_value > 1) djcom[pid].y_value = 0.999f;
				
				djcom[pid].x_value = (float) (y/480.0);
				if(djcom[pid].x_value > 1) djcom[pid].x_value = 0.999f;	
				
				djcom[pid].touched = true;
				List.add(djcom[pid]);
				break;
			case 4:	
			case 5:
			case 6:
			case 7:
				// A slot still held on deck A's pad stays there until released, so one finger does
				// not drive both pads.
				if (djcom[pid].panelArea == PanelArea.FX_A){
					if(djcom[pid].touched) 
						return;
				}
				djcom[pid].panelArea = PanelArea.FX_B;
				djcom[pid].type = ComponentType.PAD;
				djcom[pid].id = Fx_Id.FXXY;

				djcom[pid].y_value  = (float) (x/360.0);
				if(djcom[pid].y_value > 1) djcom[pid].y_value = 0.999f;
				
				// Deck B's pad starts at column 4 (y = 480), so that origin is subtracted before
				// scaling.
				djcom[pid].x_value = (float) ((y-480.0)/480.0);
				if(djcom[pid].x_value > 1) djcom[pid].x_value = 0.999f;
				
				djcom[pid].touched = true;
				List.add(djcom[pid]);
				break;
			default:
				return;
			}
			break;
		case 4:
		case 5:
			return;
		default:
			return;
		}
	}
	
	/**
	 * Hot-cue mode has no movable controls, so moves in this mode produce no entries.
	 */
	public static void processHotcuesMove(int line, int column, float x, float y, int pid) {
		
		
	}
	
	public static void processSamplerMove(int line, int column, float x, float y, int pid) {
		
		
		switch (line) {

		case 0:
		case 1:
		case 2:
		case 3:
			switch(column) {
			case 0:
				djcom[pid].panelArea = PanelArea.SAMPLER_A;
				djcom[pid].type = ComponentType.SLIDER;
				djcom[pid].id = Sampler_Id.SAV;
				djcom[pid].x_value  = (float) (x/360.0);
				djcom[pid].touched = true;
				List.add(djcom[pid]);
				break;

			case 7:
				djcom[pid].panelArea = PanelArea.SAMPLER_B;
				djcom[pid].type = ComponentType.SLIDER;
				djcom[pid].id = Sampler_Id.SAV;
				djcom[pid].x_value  = (float) (x/360.0);
				djcom[pid].touched = true;
				List.add(djcom[pid]);
				break;
			default:
				return;
			}
			break;
		case 4:
		case 5:
			return;
		default:
			return;
		}

	}
	
	/**
	 * Recomputes the value of a slider this pointer already holds, using the scale that created
	 * it: x/360 for MXV and SAV, x/540 for the EQ sliders. The id comes from the slot, not from
	 * the cell under the finger, so the slider follows the finger anywhere on the panel. A value
	 * above 1 is stored but not reported; for example x = 450 on MXV gives 1.25 and is left out of
	 * the list.
	 */
	public static void updateXvalue( float x, int pid) {
		
		if( (djcom[pid].id == Mixer_Id.MXV) || (djcom[pid].id == Sampler_Id.SAV))
			djcom[pid].x_value = (float) (x/360.0);
		else if ( (djcom[pid].id == Mixer_Id.MXL) || (djcom[pid].id == Mixer_Id.MXM) || (djcom[pid].id == Mixer_Id.MXH) )
			djcom[pid].x_value = x/540;
		if( djcom[pid].x_value <=1 )
			List.add(djcom[pid]);
	}
	
	/**
	 * Reports a release only for a slot marked touched, so lifting a finger that pressed nothing
	 * adds no entry. The slot keeps its area, id and values, and the entry goes out with touched
	 * false, which the LED handlers use to turn momentary buttons off.
	 */
	public static void processUp(int pid) {
		if(djcom[pid].touched) {
			djcom[pid].touched = false;
			List.add(djcom[pid]);
		}
	}
	
	/**
	 * Decodes one MotionEvent into the list of controls that changed. For move and cancel events
	 * every pointer is visited; for down, up and outside events only the pointer at the action
	 * index is. The return value is the shared List field, which is emptied at the start of each
	 * call.
	 */
	public static ArrayList<ComponentInfo>  getComponentInfo(MotionEvent event) {

	    // Removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
	    // whichever finger caused them.
	    final int actionMask = (event.getAction() & MotionEvent.ACTION_MASK);
		
		// Index of the pointer that went down or up. For ACTION_DOWN and ACTION_UP the index bits
		// are zero, so this is 0.
		final int pointerIndex =
		        (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
		        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		
		final int pointerCount = event.getPointerCount();
		
		
		// Drops the previous event's entries; the same list object is returned each time.
		List.clear();
		
	    // The bound of 10 matches the number of djcom slots.
	    for (int j = 0; j < 10; j++) {
	    	
	    	// On ACTION_MOVE and ACTION_CANCEL every active pointer is processed. On down and up
	    	// events only the pointer at the action index is, so fingers that are still held are
	    	// not reported again.
	    	if(j < pointerCount && (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL || j == pointerIndex))
	        {
		    	int pointID = event.getPointerId(j);
		    	// Pointer ids index djcom, which has ten slots. An id above 9 ends the loop for
		    	// this event, so pointers after it are not processed either.
		    	if( pointID > 9) break;
		    	
		    	float x;
		    	float y;
		    
		    switch(actionMask) {
		    case MotionEvent.ACTION_DOWN: 
		    case MotionEvent.ACTION_POINTER_DOWN:
		     x = screenHeight - event.getY(j) - XOFFSET;
		     y = event.getX(j) + 1 - YOFFSET;

				if(x < 0) x = 0;
				if(y < 0) y = 0;
				
				int panel_line = getPanelLine(x);
				int panel_column = getPanelColumn(y);
				
				// Points past the far edges (x of 540 or more, y of 960 or more) are skipped for
				// this pointer only; the loop goes on to the next one.
				if (panel_column < 0 || panel_line < 0)
					continue;
				
				if (cur_mode == PanelMode.MIXER) {
					processMixerTouch(panel_line, panel_column, pointID);
				}
				else if (cur_mode == PanelMode.FX) {
					processFXTouch(panel_line, panel_column, pointID);
				}
				else if (cur_mode == PanelMode.HOTCUES) {
					processHotcuesTouch(panel_line, panel_column, pointID);
				}
				else if (cur_mode == PanelMode.SAMPLER) {
					processSamplerTouch(panel_line, panel_column, pointID);
				}
				
				// Runs in every mode, because each mode handler leaves the mode-select block to
				// this call.
				processModelSelect(panel_line, panel_column, x, y, pointID);
		    	
		    	Log.i("jdoe", "$$$$$$$ ACTION_DOWN, pointID:" + pointID + " x: " + x + " y: " + y + "   device ID: " + event.getDeviceId());
		    	
			    break;
			    
		    case MotionEvent.ACTION_MOVE: 
				 x = screenHeight - event.getY(j) - XOFFSET;
				 y = event.getX(j) + 1 - YOFFSET;

				if(x < 0) x = 0;
				if(y < 0) y = 0;
				
				 panel_line = getPanelLine(x);
				 panel_column = getPanelColumn(y);
				
				if (panel_column < 0 || panel_line < 0)
					continue;
				
				// A finger already holding a slider keeps updating it. Everything else is decoded
				// again by the mode's move handler, including pads and slots whose touched flag an
				// earlier release cleared.
				if (djcom[pointID].touched && (djcom[pointID].type == ComponentType.SLIDER))
					updateXvalue(x, pointID);
				else
				{
					if (cur_mode == PanelMode.MIXER) {
						processMixerMove(panel_line, panel_column, x, y, pointID);
					}
					else if (cur_mode == PanelMode.FX) {
						processFxMove(panel_line, panel_column, x, y, pointID);
					}
					else if (cur_mode == PanelMode.HOTCUES) {
						processHotcuesMove(panel_line, panel_column, x, y, pointID);
					}
					else if (cur_mode == PanelMode.SAMPLER) {
						processSamplerMove(panel_line, panel_column, x, y, pointID);
					}

				}
				
			    break;
				
		    case MotionEvent.ACTION_UP: 
		    case MotionEvent.ACTION_POINTER_UP: 
		    // Because a cancel makes the loop visit every pointer, each held control is reported
		    // as released.
		    case MotionEvent.ACTION_CANCEL:
		    case MotionEvent.ACTION_OUTSIDE:    	
		    	processUp(pointID);
		    break;
		    default: break;
		    }
		}
	}
	    
	    // Logs every returned entry, one line each.
	    int size = List.size();
	    for( int i=0 ; i<size ; i++ ) {
	    	ComponentInfo obj = (ComponentInfo) List.get(i);
	    	Log.i("jdoe", "$$$$$$$$$$$$$$$$$$   panelArea:" + obj.panelArea + "  type:" + obj.type + "  id:" + obj.id + " x_value:" + obj.x_value
					 + "   y_value:" + obj.y_value + "   touched:" + obj.touched + "   device ID: " + event.getDeviceId() );

	    }
	    
		return List;
	}
	
	/**
	 * Records the display height that getComponentInfo uses to rotate coordinates. Display.getSize
	 * reports the size in the rotation current at call time, so the stored value depends on the
	 * orientation when this runs.
	 */
	public static void initFromContext( Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size); 
        int width = size.x;  
        int height = size.y;
        
        Log.i("screen size", "" + width +" "+ height);
        
        screenHeight = height;
	}
	
	/**
	 * Switches decoding to the new mode and writes that mode's stored page. The LEDs then show
	 * whatever the page last held, including HSA and HSB indicator bits set while another mode was
	 * active.
	 */
	public static void setPanelMode(PanelMode panelMode) {
		cur_mode = panelMode;
		
		if(cur_mode == PanelMode.FX)
			setLedDev(FX_PAGE);
		
		if(cur_mode == PanelMode.HOTCUES)
			setLedDev(HC_PAGE);
		
		if(cur_mode == PanelMode.MIXER)
			setLedDev(MIX_PAGE);
		
		if(cur_mode == PanelMode.SAMPLER)
			setLedDev(SA_PAGE);
	}
	
	public static PanelMode getCurrentPanelMode() {
		return cur_mode;
	}
	
    /**
     * Every LED pattern must be this long; setLedDev writes nothing for any other length.
     */
    private static final int LIGHT_NUM = 64;
    
	/**
	  *
	  * @param originalState
	  * @return state in table
	  */
	private static StringBuffer mapLightsTable(StringBuffer originalState){
		// Starts from an all-off pattern and lights the mapped output positions for each lit input
		// index. Input indices 0 to 8 have no mapping and are dropped, and some indices light two
		// or three outputs. Example: a lit index 11 sets outputs 17, 32 and 49. The input must be
		// at least 64 characters long, or charAt throws StringIndexOutOfBoundsException.
		StringBuffer newState = new StringBuffer("0000000000000000000000000000000000000000000000000000000000000000");	

		
		for (int i = 0; i < LIGHT_NUM; i ++){
			// Any character other than '0' counts as lit.
			if (originalState.charAt(i) == '0'){
				continue;
			}else{
				switch(i){
					case 9:
						newState.setCharAt(48,'1');
						newState.setCharAt(16,'1');
						break;
					case 10:
						newState.setCharAt(51,'1');
						newState.setCharAt(19,'1');
						break;
					case 11:
						newState.setCharAt(49,'1');
						newState.setCharAt(32,'1');
						newState.setCharAt(17,'1');
						break;
					case 12:
						newState.setCharAt(33,'1');
						newState.setCharAt(3,'1');
						break;
					case 13:
						newState.setCharAt(50,'1');
						newState.setCharAt(18,'1');
						break;
					case 14:
						newState.setCharAt(20,'1');
						break;
					case 15:
						newState.setCharAt(21,'1');
						break;
					case 16:
						newState.setCharAt(22,'1');
						break;
					case 17:
						newState.setCharAt(23,'1');
						break;
					case 18:
						newState.setCharAt(4,'1');
						break;
					case 19:
						newState.setCharAt(5,'1');
						break;
					case 20:
						newState.setCharAt(24,'1');
						break;
					case 21:
						newState.setCharAt(25,'1');
						break;
					case 22:
						newState.setCharAt(26,'1');
						break;
					case 23:
						newState.setCharAt(27,'1');
						break;
					case 24:
						newState.setCharAt(6,'1');
						break;
					case 25:
						newState.setCharAt(7,'1');
						break;
					case 26:
						newState.setCharAt(28,'1');
						break;
					case 27:
						newState.setCharAt(29,'1');
						break;
					case 28:
						newState.setCharAt(30,'1');
						break;
					case 29:
						newState.setCharAt(31,'1');
						break;
					case 30:
						newState.setCharAt(8,'1');
						break;
					case 31:
						newState.setCharAt(9,'1');
						break;
					case 32:
						newState.setCharAt(34,'1');
						break;
					case 33:
						newState.setCharAt(35,'1');
						break;
					case 34:
						newState.setCharAt(36,'1');
						break;
					case 35:
						newState.setCharAt(37,'1');
						break;
					case 36:
						newState.setCharAt(38,'1');
						break;
					case 37:
						newState.setCharAt(39,'1');
						break;
					case 38:
						newState.setCharAt(40,'1');
						break;
					case 39:
						newState.setCharAt(41,'1');
						break;
					case 40:
						newState.setCharAt(10,'1');
						break;
					case 41:
						newState.setCharAt(11,'1');
						break;
					case 42:
						newState.setCharAt(12,'1');
						break;
					case 43:
						newState.setCharAt(13,'1');
						break;
					case 44:
						newState.setCharAt(14,'1');
						break;
					case 45:
						newState.setCharAt(15,'1');
						break;
					case 46:
						newState.setCharAt(52,'1');
						break;
					case 47:
						newState.setCharAt(53,'1');
						break;
					case 48:
						newState.setCharAt(54,'1');
						break;
					case 49:
						newState.setCharAt(55,'1');
						break;
					case 50:
						newState.setCharAt(42,'1');
						break;
					case 51:
						newState.setCharAt(43,'1');
						break;
					case 52:
						newState.setCharAt(56,'1');
						break;
					case 53:
						newState.setCharAt(57,'1');
						break;
					case 54:
						newState.setCharAt(58,'1');
						break;
					case 55:
						newState.setCharAt(59,'1');
						break;
					case 56:
						newState.setCharAt(44,'1');
						break;
					case 57:
						newState.setCharAt(45,'1');
						break;
					case 58:
						newState.setCharAt(60,'1');
						break;
					case 59:
						newState.setCharAt(61,'1');
						break;
					case 60:
						newState.setCharAt(62,'1');
						break;
					case 61:
						newState.setCharAt(63,'1');
						break;
					case 62:
						newState.setCharAt(46,'1');
						break;
					case 63:
						newState.setCharAt(47,'1');
						break;
					default:
						break;
				}
			}
		}

		return newState;
	}
	
	/**
	  * Writes the LED state to the device node; states whose length is not 64 are ignored.
	  * @param state
	  */
	public static void setLedDev(StringBuffer state){	
		if (state.length() == LIGHT_NUM){
			try{
				// Opening the node with FileWriter rewrites it, so the whole pattern is sent on
				// every change. Failures are printed and otherwise ignored, so callers get no sign
				// that the LEDs did not update.
				FileWriter fw = new FileWriter(LED_DEV_PATH);
				fw.write(state.toString() + '\n');
				fw.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends one decoded control to its LED handler. HSA and HSB are matched by id first because
	 * their area is MODE_SELECT, which has no branch of its own. The other mode-select buttons
	 * (HC, MX, FX, SA) match no branch and change no LEDs here.
	 */
	public static void setComponentState(ComponentInfo comdj){		
		if(comdj.id == ModeSelect_Id.HSA){
			setHSAState(comdj);
		}
		else if(comdj.id == ModeSelect_Id.HSB){
			setHSBState(comdj);
		}
		else if(comdj.panelArea == PanelArea.MIXER_A){
			setMIXER_AState(comdj);
		}
		else if(comdj.panelArea == PanelArea.MIXER_B){
			setMIXER_BState(comdj);
		}
		else if(comdj.panelArea == PanelArea.HOTCUES_A){
			setHOTCUES_AState(comdj);
		}
		else if(comdj.panelArea == PanelArea.HOTCUES_B){
			setHOTCUES_BState(comdj);
		}
		else if(comdj.panelArea == PanelArea.FX_A){
			setFX_AState(comdj);
		}
		else if(comdj.panelArea == PanelArea.FX_B){
			setFX_BState(comdj);
		}
		else if(comdj.panelArea == PanelArea.SAMPLER_A){
			setSAMPLER_AState(comdj);
		}
		else if(comdj.panelArea == PanelArea.SAMPLER_B){
			setSAMPLER_BState(comdj);
		}
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setMIXER_AState(ComponentInfo comdj){
		// The EQ sliders MXL, MXM and MXH each own a six-position segment of MIX_PAGE: 58-63,
		// 52-57 and 46-51. A value between 0.483 and 0.517 counts as centred and clears the
		// segment; otherwise floor(value*6) picks a pattern that moves outward from the middle.
		// Example: 0.3 gives floor(1.8) = 1, "011000", and 0.9 gives 5, "000111". The volume
		// slider MXV owns positions 36-39 as a four-step bar.
		Enum MIX_AID = comdj.id;
		int x;
		if (MIX_AID != Mixer_Id.MXV){
			float MixerSlider = 	comdj.x_value;
			if( 0.483 < MixerSlider && MixerSlider < 0.517 ){
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"000000");
				
				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"000000");
				
				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"000000");
				setLedDev(MIX_PAGE);
				return;
					
			} else{				   
			    // Case 6 covers a value of exactly 1; a value of 7/6 or more falls to default and
			    // returns without writing.
			    x = (int)Math.floor(MixerSlider*6);
			}
			switch (x) {
			case 0:
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"111000");
				
				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"111000");
				
				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"111000");
			break;
			case 1:
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"011000");

				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"011000");

				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"011000");
			break;
			case 2:
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"001000");
				
				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"001000");
				
				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"001000");
			break;	
			case 3:
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"000100");
				
				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"000100");
				
				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"000100");
			break;
			case 4:
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"000110");
				
				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"000110");
				
				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"000110");
			break;
			case 5:
			case 6:
				if (MIX_AID == Mixer_Id.MXL)
					MIX_PAGE.replace(58,64,"000111");
				
				if (MIX_AID == Mixer_Id.MXM)
					MIX_PAGE.replace(52,58,"000111");
				
				if (MIX_AID == Mixer_Id.MXH)
					MIX_PAGE.replace(46,52,"000111");
			break;
			default:
				return;
			}	
		} else {
			float MixerSlider = comdj.x_value;
			// Below 0.1 the bar is cleared; otherwise floor(value*4)+1 positions light from the
			// left. Example: 0.55 gives 2, "1110". Case 4 covers a value of exactly 1; larger
			// values return without writing.
			if( MixerSlider < 0.1)
			{
				MIX_PAGE.replace(36,40,"0000");
				setLedDev(MIX_PAGE);
				return;
			}
			else
			{
				x = (int)Math.floor(MixerSlider*4);
			}
			
			switch (x) {
			case 0:
				MIX_PAGE.replace(36,40,"1000");				
			break;
			case 1:
				MIX_PAGE.replace(36,40,"1100");
			break;
			case 2:
				MIX_PAGE.replace(36,40,"1110");
			break;
			case 3:
			case 4:
				MIX_PAGE.replace(36,40,"1111");
			break;
			default: return;
			}	
		}
		setLedDev(MIX_PAGE);
		
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setMIXER_BState(ComponentInfo comdj){
		// Uses the same scheme as setMIXER_AState on deck B's segments of MIX_PAGE: MXL at 26-31,
		// MXM at 20-25, MXH at 14-19 and MXV at 32-35. Only the changed segment is rewritten; the
		// rest of the page keeps its bits.
		Enum MIX_BID = comdj.id;
		int x;
		if (MIX_BID != Mixer_Id.MXV){
			float MixerSlider = 	comdj.x_value;
			if( 0.483 < MixerSlider && MixerSlider < 0.517){
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"000000");
				
				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"000000");
				
				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"000000");
				
				setLedDev(MIX_PAGE);
				return;
					
			} else{		   
			    x = (int)Math.floor(MixerSlider*6);
			}
			switch (x) {
			case 0:
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"111000");
				
				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"111000");
				
				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"111000");
			break;
			case 1:
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"011000");

				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"011000");

				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"011000");
			break;
			case 2:
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"001000");
				
				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"001000");
				
				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"001000");
			break;	
			case 3:
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"000100");
				
				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"000100");
				
				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"000100");
			break;
			case 4:
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"000110");
				
				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"000110");
				
				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"000110");
			break;
			case 5:
			case 6:
				if (MIX_BID == Mixer_Id.MXL)
					MIX_PAGE.replace(26,32,"000111");
				
				if (MIX_BID == Mixer_Id.MXM)
					MIX_PAGE.replace(20,26,"000111");
				
				if (MIX_BID == Mixer_Id.MXH)
					MIX_PAGE.replace(14,20,"000111");
			break;
			default :
				return;			
			}	
		} else {
			float MixerSlider = comdj.x_value;
			if( MixerSlider < 0.1)
			{
				MIX_PAGE.replace(32,36,"0000");
				setLedDev(MIX_PAGE);
				return;
			}
			else
			{
				x = (int)Math.floor(MixerSlider*4);
			}
			
			switch (x) {
			case 0:
				MIX_PAGE.replace(32,36,"1000");				
			break;
			case 1:
				MIX_PAGE.replace(32,36,"1100");
			break;
			case 2:
				MIX_PAGE.replace(32,36,"1110");
			break;
			case 3:
			case 4:
				MIX_PAGE.replace(32,36,"1111");
			break;
			default: return;
			}	
		}
		setLedDev(MIX_PAGE);
		
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setHOTCUES_AState(ComponentInfo comdj){
		
		// Each deck A hot-cue control owns two adjacent positions of HC_PAGE, set or cleared
		// together. Numbered cues and HC light when x_value is 0.9 or more. HCL and HCR follow
		// touched, so they are lit only while held. processHotcuesTouch sets x_value to 1 on every
		// numbered-cue press and processUp leaves it unchanged, so a release entry for a numbered
		// cue still lights its pair.
		if (comdj.id == HotCues_Id.HC5){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(58,60,"00");
			else
				HC_PAGE.replace(58,60,"11");
		}
		else if (comdj.id == HotCues_Id.HC1){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(60,62,"00");
			else
				HC_PAGE.replace(60,62,"11");
		}
		else if (comdj.id == HotCues_Id.HC6){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(52,54,"00");
			else
				HC_PAGE.replace(52,54,"11");
		}
		else if (comdj.id == HotCues_Id.HC2){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(54,56,"00");
			else
				HC_PAGE.replace(54,56,"11");
		}
		else if (comdj.id == HotCues_Id.HC7){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(46,48,"00");
			else
				HC_PAGE.replace(46,48,"11");
		}
		else if (comdj.id == HotCues_Id.HC3){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(48,50,"00");
			else
				HC_PAGE.replace(48,50,"11");
		}
		else if (comdj.id == HotCues_Id.HC8){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(36,38,"00");
			else
				HC_PAGE.replace(36,38,"11");
		}
		
		else if (comdj.id == HotCues_Id.HC4){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(38,40,"00");
			else
				HC_PAGE.replace(38,40,"11");
		}
		
		else if (comdj.id == HotCues_Id.HCL){
			// The release entry from processUp carries touched false, which clears this pair.
			if(comdj.touched)
				HC_PAGE.replace(62,64,"11");
			else
				HC_PAGE.replace(62,64,"00");			
		}else if (comdj.id == HotCues_Id.HC){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(56,58,"00");
			else
				HC_PAGE.replace(56,58,"11");
		}else if (comdj.id == HotCues_Id.HCR){
			if(comdj.touched)
				HC_PAGE.replace(50,52,"11");
			else
				HC_PAGE.replace(50,52,"00");			
		}else
			return;
		
		// Ids not handled above have already returned without writing.
		setLedDev(HC_PAGE);
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setHOTCUES_BState(ComponentInfo comdj){
		
		// Mirrors the deck A handler on HC_PAGE positions 14-35, with the same rule for each
		// control.
		if (comdj.id == HotCues_Id.HC5){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(32,34,"00");
			else
				HC_PAGE.replace(32,34,"11");
		}
		else if (comdj.id == HotCues_Id.HC1){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(34,36,"00");
			else
				HC_PAGE.replace(34,36,"11");
		}
		else if (comdj.id == HotCues_Id.HC6){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(26,28,"00");
			else
				HC_PAGE.replace(26,28,"11");
		}
		else if (comdj.id == HotCues_Id.HC2){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(28,30,"00");
			else
				HC_PAGE.replace(28,30,"11");
		}
		else if (comdj.id == HotCues_Id.HC7){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(20,22,"00");
			else
				HC_PAGE.replace(20,22,"11");
		}
		else if (comdj.id == HotCues_Id.HC3){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(22,24,"00");
			else
				HC_PAGE.replace(22,24,"11");
		}
		else if (comdj.id == HotCues_Id.HC8){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(14,16,"00");
			else
				HC_PAGE.replace(14,16,"11");
		}
		
		else if (comdj.id == HotCues_Id.HC4){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(16,18,"00");
			else
				HC_PAGE.replace(16,18,"11");
		}
		
		else if (comdj.id == HotCues_Id.HCL){
			if (comdj.touched)
				HC_PAGE.replace(30,32,"11");
			else
				HC_PAGE.replace(30,32,"00");			
		}else if (comdj.id == HotCues_Id.HC){
			float hotcues = comdj.x_value;
			if (hotcues < 0.9)
				HC_PAGE.replace(24,26,"00");
			else
				HC_PAGE.replace(24,26,"11");
		}else if (comdj.id == HotCues_Id.HCR){
			if (comdj.touched)
				HC_PAGE.replace(18,20,"11");
			else
				HC_PAGE.replace(18,20,"00");			
		}else
			return;
		
		setLedDev(HC_PAGE);
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setFX_AState(ComponentInfo comdj){	
		
		// For the XY pad, floor(x_value*4) picks one of four four-position rows of FX_PAGE (58-61,
		// 52-55, 46-49, 36-39), and floor(y_value*4) picks the lit position in that row. The other
		// rows are cleared, so exactly one pad LED is on. Example: x_value 0.6, y_value 0.3 gives
		// row 2 (46-49) with "0100". FXL and FXR follow touched, and FX follows its latched value.
		int x;
	
		int y;
		StringBuffer s_temp = new StringBuffer("0000");
		if (comdj.id == Fx_Id.FXXY){
			
			// If the pad is released and deck A's FX toggle is off, the pad is blanked. If the
			// toggle is on, a release falls through and keeps the last position lit, since the
			// slot still holds its values.
			if ((!comdj.touched) && ButtonState.FXA == 0){
				FX_PAGE.replace(52,56,"0000");
				FX_PAGE.replace(46,50,"0000");
				FX_PAGE.replace(36,40,"0000");
				FX_PAGE.replace(58,62,"0000");
				setLedDev(FX_PAGE);
				return;
			}
			x = (int)Math.floor(comdj.x_value*4);
			y = (int)Math.floor(comdj.y_value*4);			
			// Clamps the column so that a y_value of exactly 1 (floor 4) still indexes the
			// four-character buffer.
			if(y >= s_temp.length())
				y = s_temp.length()-1;
			
			switch (x){
			case 0:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(58,62,s_temp.toString());
				FX_PAGE.replace(52,56,"0000");
				FX_PAGE.replace(46,50,"0000");
				FX_PAGE.replace(36,40,"0000");
			break;
			case 1:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(52,56,s_temp.toString());
				FX_PAGE.replace(58,62,"0000");
				FX_PAGE.replace(46,50,"0000");
				FX_PAGE.replace(36,40,"0000");
			break;
			case 2:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(46,50,s_temp.toString());
				FX_PAGE.replace(52,56,"0000");
				FX_PAGE.replace(58,62,"0000");
				FX_PAGE.replace(36,40,"0000");
			break;	
			case 3:
			case 4:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(36,40,s_temp.toString());
				FX_PAGE.replace(52,56,"0000");
				FX_PAGE.replace(58,62,"0000");
				FX_PAGE.replace(46,50,"0000");
			break;
			default:
					return;
			}
		}else if (comdj.id == Fx_Id.FXL){
			if(comdj.touched)
				FX_PAGE.replace(62,64,"11");
			else
				FX_PAGE.replace(62,64,"00");		
		}else if (comdj.id == Fx_Id.FX){
			float fx = comdj.x_value;
			if (fx < 0.9)
				FX_PAGE.replace(56,58,"00");
			else
				FX_PAGE.replace(56,58,"11");
		}else if (comdj.id == Fx_Id.FXR){
			if(comdj.touched)
				FX_PAGE.replace(50,52,"11");
			else
				FX_PAGE.replace(50,52,"00");		
		}
		else
			return;
		setLedDev(FX_PAGE);
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setFX_BState(ComponentInfo comdj){

		// Uses the same pad scheme for deck B, with rows 32-35, 26-29, 20-23 and 14-17; the
		// latched FXB value decides whether a release blanks the pad. FXL, FX and FXR use
		// positions 30-31, 24-25 and 18-19.
		int x;
		
		int y;
		StringBuffer s_temp = new StringBuffer("0000");
		if (comdj.id == Fx_Id.FXXY){
			
			if ((!comdj.touched) && ButtonState.FXB == 0){
				FX_PAGE.replace(26,30,"0000");
				FX_PAGE.replace(20,24,"0000");
				FX_PAGE.replace(14,18,"0000");
				FX_PAGE.replace(32,36,"0000");
				setLedDev(FX_PAGE);
				return;
			}
			
			x = (int)Math.floor(comdj.x_value*4);			
			y = (int)Math.floor(comdj.y_value*4);		
			
			if(y >= s_temp.length())
				y = s_temp.length()-1;
						
			switch (x){
			case 0:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(32,36,s_temp.toString());
				FX_PAGE.replace(26,30,"0000");
				FX_PAGE.replace(20,24,"0000");
				FX_PAGE.replace(14,18,"0000");
			break;
			case 1:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(26,30,s_temp.toString());
				FX_PAGE.replace(32,36,"0000");
				FX_PAGE.replace(20,24,"0000");
				FX_PAGE.replace(14,18,"0000");
			break;
			case 2:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(20,24,s_temp.toString());
				FX_PAGE.replace(26,30,"0000");
				FX_PAGE.replace(32,36,"0000");
				FX_PAGE.replace(14,18,"0000");
			break;	
			case 3:
			case 4:
				s_temp.setCharAt(y,'1');
				FX_PAGE.replace(14,18,s_temp.toString());
				FX_PAGE.replace(20,24,"0000");
				FX_PAGE.replace(26,30,"0000");
				FX_PAGE.replace(32,36,"0000");
			break;
			default:
					return;
			}
			
		}else if (comdj.id == Fx_Id.FXL){
			if(comdj.touched)
				FX_PAGE.replace(30,32,"11");
			else
				FX_PAGE.replace(30,32,"00");		
		}else if (comdj.id == Fx_Id.FX){
			float fx = comdj.x_value;
			if (fx < 0.9)
				FX_PAGE.replace(24,26,"00");
			else
				FX_PAGE.replace(24,26,"11");
		}else if (comdj.id == Fx_Id.FXR){
			if(comdj.touched)
				FX_PAGE.replace(18,20,"11");
			else
				FX_PAGE.replace(18,20,"00");		
		}
		else
			return;
		setLedDev(FX_PAGE);
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setSAMPLER_AState(ComponentInfo comdj){
		
		// SAV shows a four-step bar at SA_PAGE 58-61: cleared below 0.1, otherwise floor(value*4)
		// picks "1000" through "1111". Example: 0.3 gives 1, "1100". The toggle pads SA1-SA4, SAC
		// and SAE light their pair at 0.9 or more, while SAL, SA and SAR are lit only while
		// touched.
		if (comdj.id == Sampler_Id.SAV){
			float fx = comdj.x_value;
			if( fx < 0.1)
			{
				SA_PAGE.replace(58,62,"0000");
				setLedDev(SA_PAGE);
				return;
			}
			
			int x;
			
			x = (int)Math.floor(comdj.x_value*4);
			switch (x){
			case 0:
				SA_PAGE.replace(58,62,"1000");
			break;
			case 1:
				SA_PAGE.replace(58,62,"1100");
			break;
			case 2:
				SA_PAGE.replace(58,62,"1110");
			break;
			case 3:
			case 4:
				SA_PAGE.replace(58,62,"1111");
			break;
			default:
					return;		
			}
		}else if (comdj.id == Sampler_Id.SA1){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(54,56,"00");
			else
				SA_PAGE.replace(54,56,"11");
		}else if (comdj.id == Sampler_Id.SA2){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(48,50,"00");
			else
				SA_PAGE.replace(48,50,"11");
		}else if (comdj.id == Sampler_Id.SA3){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(52,54,"00");
			else
				SA_PAGE.replace(52,54,"11");
		}else if (comdj.id == Sampler_Id.SA4){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(46,48,"00");
			else
				SA_PAGE.replace(46,48,"11");
		}
		
		else if (comdj.id == Sampler_Id.SAL){
			if (comdj.touched)
				SA_PAGE.replace(62,64,"11");
			else
				SA_PAGE.replace(62,64,"00");
		}else if (comdj.id == Sampler_Id.SA){
			if (comdj.touched)
				SA_PAGE.replace(56,58,"11");
			else
				SA_PAGE.replace(56,58,"00");
		}else if (comdj.id == Sampler_Id.SAR){
			if (comdj.touched)
				SA_PAGE.replace(50,52,"11");
			else
				SA_PAGE.replace(50,52,"00");
		}
		
		else if (comdj.id == Sampler_Id.SAC){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(38,40,"00");
			else
				SA_PAGE.replace(38,40,"11");
		}else if (comdj.id == Sampler_Id.SAE){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(36,38,"00");
			else
				SA_PAGE.replace(36,38,"11");
		}else
			return;
		setLedDev(SA_PAGE);
		
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setSAMPLER_BState(ComponentInfo comdj){
		
		// Deck B follows the same rules on SA_PAGE positions 14-35: SAV at 14-17, SA1 to SA4 at
		// 28, 22, 26 and 20 (two positions each), SAL, SA and SAR at 30, 24 and 18, and SAE and
		// SAC at 32 and 34.
		if (comdj.id == Sampler_Id.SAV){
			float fx = comdj.x_value;
			if( fx < 0.1)
			{
				SA_PAGE.replace(14,18,"0000");
				setLedDev(SA_PAGE);
				return;
			}
			
			int x;
			
			x = (int)Math.floor(comdj.x_value*4);
			switch (x){
			case 0:
				SA_PAGE.replace(14,18,"1000");
			break;
			case 1:
				SA_PAGE.replace(14,18,"1100");
			break;
			case 2:
				SA_PAGE.replace(14,18,"1110");
			break;
			case 3:
			case 4:
				SA_PAGE.replace(14,18,"1111");
			break;
			default:
					return;		
			}
		}else if (comdj.id == Sampler_Id.SA1){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(28,30,"00");
			else
				SA_PAGE.replace(28,30,"11");
		}else if (comdj.id == Sampler_Id.SA2){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(22,24,"00");
			else
				SA_PAGE.replace(22,24,"11");
		}else if (comdj.id == Sampler_Id.SA3){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(26,28,"00");
			else
				SA_PAGE.replace(26,28,"11");
		}else if (comdj.id == Sampler_Id.SA4){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(20,22,"00");
			else
				SA_PAGE.replace(20,22,"11");
		}
		
		else if (comdj.id == Sampler_Id.SAL){
			if(comdj.touched)
				SA_PAGE.replace(30,32,"11");
			else
				SA_PAGE.replace(30,32,"00");
		}else if (comdj.id == Sampler_Id.SA){
			if (comdj.touched)
				SA_PAGE.replace(24,26,"11");
			else
				SA_PAGE.replace(24,26,"00");
		}else if (comdj.id == Sampler_Id.SAR){
			if(comdj.touched)
				SA_PAGE.replace(18,20,"11");
			else
				SA_PAGE.replace(18,20,"00");
		}
		
		else if (comdj.id == Sampler_Id.SAC){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(34,36,"00");
			else
				SA_PAGE.replace(34,36,"11");
		}else if (comdj.id == Sampler_Id.SAE){
			float fx = comdj.x_value;
			if (fx < 0.9)
				SA_PAGE.replace(32,34,"00");
			else
				SA_PAGE.replace(32,34,"11");
		}else
			return;
		setLedDev(SA_PAGE);
		
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setHSAState(ComponentInfo comdj){
		// The HSA indicator is position 45 in all four pages, so it survives mode switches. Only
		// the current mode's page is written now; setPanelMode writes each of the others when its
		// mode is selected.
		if (comdj.x_value < 0.9){
			MIX_PAGE.replace(45,46,"0");
			SA_PAGE.replace(45,46,"0");
			HC_PAGE.replace(45,46,"0");
			FX_PAGE.replace(45,46,"0");
		}else{
			MIX_PAGE.replace(45,46,"1");
			SA_PAGE.replace(45,46,"1");
			HC_PAGE.replace(45,46,"1");
			FX_PAGE.replace(45,46,"1");
		}
		if (cur_mode == PanelMode.MIXER) {
			setLedDev(MIX_PAGE);
		}
		else if (cur_mode == PanelMode.SAMPLER) {
			setLedDev(SA_PAGE);
		}
		else if (cur_mode == PanelMode.HOTCUES) {
			setLedDev(HC_PAGE);
		}
		else if (cur_mode == PanelMode.FX) {
			setLedDev(FX_PAGE);
		}
	}
	/**
	  * xk22 led dev setting, according to ComponentInfo obj parameter to modify the LED String buffer then write completely in the last step
	  */
	public static void setHSBState(ComponentInfo comdj){
		// Works like setHSAState, for the HSB indicator at position 44.
		if (comdj.x_value < 0.9){
			MIX_PAGE.replace(44,45,"0");
			SA_PAGE.replace(44,45,"0");
			HC_PAGE.replace(44,45,"0");
			FX_PAGE.replace(44,45,"0");
		}else{
			MIX_PAGE.replace(44,45,"1");
			SA_PAGE.replace(44,45,"1");
			HC_PAGE.replace(44,45,"1");
			FX_PAGE.replace(44,45,"1");
		}
		if (cur_mode == PanelMode.MIXER) {
			setLedDev(MIX_PAGE);
		}
		else if (cur_mode == PanelMode.SAMPLER) {
			setLedDev(SA_PAGE);
		}
		else if (cur_mode == PanelMode.HOTCUES) {
			setLedDev(HC_PAGE);
		}
		else if (cur_mode == PanelMode.FX) {
			setLedDev(FX_PAGE);
		}
	}
	
	/**
	 * Errors are printed and dropped, so the caller cannot tell whether the switch took effect.
	 */
	public static void openDev(){
		try{
			FileWriter fw = new FileWriter(TP_DEV_SWITCH_PATH);
			fw.write("1" + '\n');
			fw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Counterpart of openDev; errors are likewise printed and dropped.
	 */
	public static void closeDev(){
		try{
			FileWriter fw = new FileWriter(TP_DEV_SWITCH_PATH);
			fw.write("0" + '\n');
			fw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads at most ten characters in one read call and compares them with "ONLINE\n". Returns 0
	 * when the node cannot be opened or read, when it is empty (read returns -1), or when the text
	 * differs in any way, such as a missing trailing newline.
	 */
	public static int getDevState(){
		FileReader fw = null;
		char[] DevState = new char[10];
		int bufLen = 0;
		String devName = "ONLINE\n";
		/*
		 * 1	:ONLINE
		 * 0	:otherwise
		 * */
		try{
			fw = new FileReader(TP_DEV_STATE_PATH);
			bufLen = fw.read(DevState, 0, DevState.length);
			fw.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if (bufLen > 0 && devName.equals(new String(DevState, 0, bufLen))){
			return 1;
		}else{
			return 0;
		}
	}
	
	/*	component identify struct */
	public static class ComponentId {
		/**
		 * Fields that identify a control; id holds a constant from any of the *_Id enums.
		 */
		public PanelArea panelArea;
		public ComponentType type;
		public Enum id;
		
		public
		ComponentId(){
			;
		}
		public
		ComponentId(PanelArea _panelArea,ComponentType _type,Enum _id) {
			panelArea = _panelArea;
			type = _type;
			id = _id;
		}

		/**
		 * Compares all three fields by reference, which is exact for enum constants. Because
		 * x_value, y_value and touched are not compared, a ComponentInfo equals a ComponentId with
		 * the same three fields.
		 */
		@Override
		public boolean equals(Object o) {
		    if (this == o)
		      return true;
		    if (!(o instanceof ComponentId))
		      return false;
		    ComponentId lhs = (ComponentId) o;
		    return panelArea == lhs.panelArea && type == lhs.type &&
		    		id == lhs.id;
		  }
		/**
		 * Combines the ordinals with the usual 31 multiplier. All three fields must be non-null,
		 * or this throws NullPointerException. Ids from different enums can share an ordinal; that
		 * only affects hash spread, since equals still tells them apart.
		 */
		@Override
		public int hashCode() {
		    int result = 17;
		    result = 31 * result + panelArea.ordinal();
		    result = 31 * result + type.ordinal();
		    result = 31 * result + id.ordinal();
		    return result;
		}
	}
	/* extend ComponentId */
	public static class ComponentInfo extends ComponentId {
		/**
		 * For buttons, x_value is 0 or 1 from the press; for sliders it is the scaled position.
		 * For pads, x_value is the position along panel y and y_value the position along panel x,
		 * each below 1.
		 */
		public float x_value;
		public float y_value;
		/**
		 * Set when a press or move produces an entry and cleared by processUp. A touched SLIDER
		 * slot sends later moves to updateXvalue.
		 */
		public boolean touched =false;
		
		public
		ComponentInfo(){
			
		}
		public
		ComponentInfo(PanelArea panelArea, ComponentType type,Enum id) {
			super(panelArea,type,id);
		}
	}
}
