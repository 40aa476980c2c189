/*
 * Groups a list of DNDInfo records with one separate always value.
 */
package kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView;

import java.util.ArrayList;
import java.util.List;

public class DNDInfo2 {
	public List<DNDInfo> dndList = new ArrayList<DNDInfo>();
	public int always;
}
