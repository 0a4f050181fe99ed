/*
 * Builds a pop-up sort menu for cloud books. createView inflates the layout, picks a night or day
 * shadow, wires up to four text items to one click listener, applies any labels and highlights the
 * item for sortType. Labels and sort type must be set before createView to show, and the listener
 * before any item is clicked.
 */
package cloud.syderio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

public class CloudBookSortMenu {
	public Context context;
	public ViewGroup menuView;
	public int sortType;
	public TextView menuItem1;
	public TextView menuItem2;
	public TextView menuItem3;
	public TextView menuItem4;
	public String[] menuLabels;
	public SortMenuListener sortListener;
	public View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Item ids map crosswise to callbacks: item 1 calls onMenu3Click, item 2 onMenu2Click,
			// item 3 onMenu4Click and item 4 onMenu1Click.
			switch (v.getId()) {
			case R.id.cloud_book_menu_1:
				sortListener.onMenu3Click();
				break;
			case R.id.cloud_book_menu_2:
				sortListener.onMenu2Click();
				break;
			case R.id.cloud_book_menu_3:
				sortListener.onMenu4Click();
				break;
			case R.id.cloud_book_menu_4:
				sortListener.onMenu1Click();
				break;
			default:
				break;
			}
		}
	};
	
	public CloudBookSortMenu(Context context, int sortType) {
		this.context = context;
		this.sortType = sortType;
	}
	
	public ViewGroup createView() {
		menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cloudbook_sort_menu, null);
		if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
			menuView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
		} else {
			menuView.setBackgroundResource(R.drawable.pop_list_shadow);
		}
		menuItem1 = (TextView) menuView.findViewById(R.id.cloud_book_menu_1);
		menuItem2 = (TextView) menuView.findViewById(R.id.cloud_book_menu_2);
		menuItem3 = (TextView) menuView.findViewById(R.id.cloud_book_menu_3);
		menuItem1.setOnClickListener(clickListener);
		menuItem2.setOnClickListener(clickListener);
		menuItem3.setOnClickListener(clickListener);
		// Labels apply only with at least three entries; with fewer, the items keep the layout's
		// own text.
		if (menuLabels != null && menuLabels.length >= 3) {
			menuItem1.setText(menuLabels[0]);
			menuItem2.setText(menuLabels[1]);
			menuItem3.setText(menuLabels[2]);
		}
		// The fourth item is looked up and shown only with four or more labels; otherwise
		// menuItem4 stays null.
		if (menuLabels != null && menuLabels.length >= 4) {
			menuItem4 = (TextView) menuView.findViewById(R.id.cloud_book_menu_4);
			menuItem4.setVisibility(View.VISIBLE);
			menuItem4.setOnClickListener(clickListener);
			menuItem4.setText(menuLabels[3]);
		}
		TextView selectedMenu;
		switch (sortType) {
		case 0:
			selectedMenu = menuItem1;
			break;

		case 1:
			selectedMenu = menuItem2;
			break;
			
		case 2:
			selectedMenu = menuItem3;
			break;
			
		// sortType 3 needs four labels, since it picks menuItem4.
		case 3:
			selectedMenu = menuItem4;
			break;

		// Any other sort type highlights the first item.
		default:
			selectedMenu = menuItem1;
			break;
		}
		// The highlight uses the night red color when night mode is on, else the day red.
		selectedMenu.setTextColor(ThemeManager.getInstance().getColor(
				ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.theme_red_font_night_color
						: R.color.theme_red_font_color));
		return menuView;
	}
	
	public static interface SortMenuListener {
		
		public void onMenu1Click();
		
		public void onMenu2Click();
		
		public void onMenu3Click();
		
		public void onMenu4Click();
	}

	public void setSortListener(SortMenuListener sortListener) {
		this.sortListener = sortListener;
	}

	public void setMenuLabels(String[] menuLabels) {
		this.menuLabels = menuLabels;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	} 
}
