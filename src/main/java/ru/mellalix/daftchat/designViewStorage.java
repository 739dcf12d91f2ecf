/*
 * Lookup table that maps a design id to a row of resource ids, with row 0 holding the light design
 * and row 1 the dark one. initDesigns fills both rows, and getStyles returns a row that callers
 * index by slot number. The table is static, so every instance shares it and repeated initDesigns
 * calls rewrite the same values.
 */
package ru.mellalix.daftchat;

public class designViewStorage {
	
	/**
	 * 999 design rows of 1000 slots each; slots never assigned stay 0, and design ids are valid
	 * only from 0 to 998.
	 */
	private static int[][] designs = new int[999][1000];
	
	public void initDesigns() {
		// drawble
		designs[0][1] = R.drawable.logo_light;
		designs[0][2] = R.drawable.error_message_center;
		designs[0][3] = R.drawable.b_error_close_light;
		designs[0][4] = R.style.helloText_light;
		designs[0][5] = R.style.helloTextUser_light;
		designs[0][6] = R.drawable.register_button_light;
		
		designs[0][7] = R.drawable.sticky_message_light;
		designs[0][8] = R.drawable.b_person;
		designs[0][9] = R.drawable.b_rate_min;
		designs[0][10] = R.drawable.b_rate_plus;
		designs[0][11] = R.drawable.b_send;
		
		designs[0][21] = R.style.person_info_description;
		designs[0][22] = R.style.person_info;
		designs[0][23] = R.style.person_rate;
		designs[0][24] = R.drawable.b_back_light;
		
		designs[0][25] = R.drawable.sticky_message_center_light;
		designs[0][26] = R.style.message_text_size;
		
		// colors
		designs[0][100] = R.color.white;
		designs[0][101] = R.color.gray;
		designs[0][102] = R.color.black;
		designs[0][103] = R.color.dark_gray;
		designs[0][104] = R.color.light_gray;
		designs[0][105] = R.color.light_black;
		designs[0][106] = R.color.medium_gray;
		designs[0][107] = R.color.red;
		designs[0][108] = R.color.transparent_medium_gray;
		designs[0][109] = R.color.medium_gray;
		designs[0][110] = R.color.light_gray;
		designs[0][111] = R.color.black;
		
		// Slots 200 to 205 and 211 to 215 are message colors by level; 206 to 210 stay unset.
		designs[0][200] = R.color.message_default_color;
		designs[0][201] = R.color.message_max_lvl1_color;
		designs[0][202] = R.color.message_max_lvl2_color;
		designs[0][203] = R.color.message_max_lvl3_color;
		designs[0][204] = R.color.message_max_lvl4_color;
		designs[0][205] = R.color.message_max_lvl5_color;
		designs[0][211] = R.color.message_min_lvl1_color;
		designs[0][212] = R.color.message_min_lvl2_color;
		designs[0][213] = R.color.message_min_lvl3_color;
		designs[0][214] = R.color.message_min_lvl4_color;
		designs[0][215] = R.color.message_min_lvl5_color;
		
		designs[0][999] = R.color.transparent;
	
		// dark
		designs[1][1] = R.drawable.logo_dark;
		designs[1][2] = R.drawable.error_message_center;
		designs[1][3] = R.drawable.b_error_close_light;
		designs[1][4] = R.style.helloText_dark;
		designs[1][5] = R.style.helloTextUser_dark;
		designs[1][6] = R.drawable.register_button_dark;
		designs[1][7] = R.drawable.sticky_message_dark;
		designs[1][8] = R.drawable.b_person;
		designs[1][9] = R.drawable.b_rate_min;
		designs[1][10] = R.drawable.b_rate_plus;
		designs[1][11] = R.drawable.b_send;
		
		designs[1][21] = R.style.person_info_description_dark;
		designs[1][22] = R.style.person_info_dark;
		designs[1][23] = R.style.person_rate_dark;
		designs[1][24] = R.drawable.b_back;
		
		designs[1][25] = R.drawable.sticky_message_center_light;
		designs[1][26] = R.style.message_text_size;
		
		// colors
		designs[1][100] = R.color.white;
		designs[1][101] = R.color.medium_gray;
		designs[1][102] = R.color.black;
		designs[1][103] = R.color.light_gray;
		designs[1][104] = R.color.light_black;
		designs[1][105] = R.color.light_black;
		designs[1][106] = R.color.black;
		designs[1][107] = R.color.red;	
		designs[1][108] = R.color.transparent_medium_gray;
		designs[1][109] = R.color.light_gray;
		designs[1][110] = R.color.light_gray;
		designs[1][111] = R.color.white;
		
		designs[1][200] = R.color.message_default_color_dark;
		designs[1][201] = R.color.message_max_lvl1_color_dark;
		designs[1][202] = R.color.message_max_lvl2_color_dark;
		designs[1][203] = R.color.message_max_lvl3_color_dark;
		designs[1][204] = R.color.message_max_lvl4_color_dark;
		designs[1][205] = R.color.message_max_lvl5_color_dark;
		designs[1][211] = R.color.message_min_lvl1_color_dark;
		designs[1][212] = R.color.message_min_lvl2_color_dark;
		designs[1][213] = R.color.message_min_lvl3_color_dark;
		designs[1][214] = R.color.message_min_lvl4_color_dark;
		designs[1][215] = R.color.message_min_lvl5_color_dark;
		
		designs[1][999] = R.color.transparent;
	}
	
	public int[] getStyles(int designId) {
		// Returns the row array itself rather than a copy, so a caller's writes change the shared
		// table; ids 2 to 998 give an all-zero row.
		return designs[designId];
	}
}
