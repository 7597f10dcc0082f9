/*
 * Builds request URLs for flash lists. In the two-argument form the selector chooses between
 * get_flash_list for THEIR_FLASHS and get_flash_list_sended for MY_FLASHS. The five-argument form
 * builds a lookfor search from criteria the caller supplies. Each form records its action in
 * actionDebug.
 */
package com.calnemex.amoureuxv2.lazylist;

import com.calnemex.amoureuxv2.AmoureuxApplication;

public class WSFlashs extends WebServiceList {
	public static final int THEIR_FLASHS = 0;
	public static final int MY_FLASHS = 1;

	private int selector = THEIR_FLASHS;

	public void setSelector(int selector) {
		// Only 0 and 1 are kept; any other value, such as 5, resets the selector to THEIR_FLASHS.
		if (selector != 0 && selector != 1)
			this.selector = THEIR_FLASHS;
		else
			this.selector = selector;
	}

	@Override
	public String constructURL(int page, int quantity) {
		String action;

		if (selector == THEIR_FLASHS)
			action = "get_flash_list";
		else
			action = "get_flash_list_sended";

		String champs = "champs=online%26first_name%26age%26photo_square_80%26city%26visit_date&";
		String url = "https://api.service.example/api/?client_id=5&param=&locale=fr_FR&output=json&module=site&action="
				+ action
				+ "&key="
				+ AmoureuxApplication.KEY
				+ "&quantity="
				+ quantity
				+ "&page="
				+ page + "&" + champs + "order_by=action_date-1&";

		actionDebug = "module=site&action=get_flash_list(_sended)";

		return url;
	}

	@Override
	public String constructURL(int page, int quantity, String criteres,
			int sex, int forSex) {

		String champs = "champs=online%26first_name%26age%26photo_square_80%26city%26visit_date&";

		// criteres must end with & so that order_by starts a new parameter instead of extending
		// the last criterion.
		String url = "https://api.service.example/api/?client_id=5" + "&param="
				+ "&locale=fr_FR&output=json" + "&module=search&action=lookfor"
				+ "&key=" + AmoureuxApplication.KEY + "&quantity=" + quantity
				+ "&page=" + page + "&" + champs + criteres
				+ "order_by=point-1,visit_date-1&";

		actionDebug = "module=search&action=lookfor";

		return url;
	}

}
