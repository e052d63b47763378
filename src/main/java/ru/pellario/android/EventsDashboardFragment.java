/*
 * Events dashboard built on DashboardOldFragment: nine label and icon category buttons plus a
 * subscription button. onViewCreated hands the label and icon pairs to setupButtons and wires the
 * subscription button. buttonClicked turns an operation number into an EventsListFragment for one
 * category and pushes it onto the back stack in place of this screen.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

import ru.pellario.android.classes.IFragmentMenu;

public class EventsDashboardFragment extends DashboardOldFragment implements IFragmentMenu {
	
	public static Fragment newInstance() {
		return new EventsDashboardFragment();
	}
	
	@Override
	public void buttonClicked(int operation) {
		FragmentManager manager = getFragmentManager();
		Fragment fragment;
        // Each case from 1 to 9 opens EventsListFragment with operation minus one; for example,
        // operation 3 gives newInstance(2). Any other value, including 0, does nothing.
        switch (operation) {
        	case 1:
        		fragment = EventsListFragment.newInstance(0);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 2:
        		fragment = EventsListFragment.newInstance(1);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 3:
        		fragment = EventsListFragment.newInstance(2);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 4:
        		fragment = EventsListFragment.newInstance(3);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 5:
        		fragment = EventsListFragment.newInstance(4);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 6:
        		fragment = EventsListFragment.newInstance(5);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 7:
        		fragment = EventsListFragment.newInstance(6);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 8:
        		fragment = EventsListFragment.newInstance(7);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;
        	case 9:
        		fragment = EventsListFragment.newInstance(8);
        		manager.beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        		break;

        	default:
        		break;
        }		
	}

	@Override
	public int getLayoutResourse() {
		return R.layout.dashboard_old_layout;
	}

	@Override
	public void onViewCreated(View v) {
		// Nine entries in this order; the switch in buttonClicked has one case for each of 1 to 9,
		// the same count as here, so adding or reordering entries needs a matching change there.
		ArrayList<Pair<String, Integer>> categories = new ArrayList<Pair<String, Integer>>();
		categories.add(new Pair<String, Integer>("Все", R.drawable.ic_board_all));
		categories.add(new Pair<String, Integer>("Кино", R.drawable.ic_board_cinema));
		categories.add(new Pair<String, Integer>("Театры", R.drawable.ic_board_theater));
		categories.add(new Pair<String, Integer>("Клубы", R.drawable.ic_board_clubs));
		categories.add(new Pair<String, Integer>("Концерты", R.drawable.ic_board_concert));
		categories.add(new Pair<String, Integer>("Спорт", R.drawable.ic_board_sport));
		categories.add(new Pair<String, Integer>("Выставки", R.drawable.ic_board_exhibition));
		categories.add(new Pair<String, Integer>("Другое", R.drawable.ic_board_other));
		categories.add(new Pair<String, Integer>("Дети", R.drawable.ic_board_kinder));
		setupButtons(categories);
		// btnSubscription is a field inherited from DashboardOldFragment; this dashboard makes it
		// visible and gives it a click action.
		btnSubscription.setVisibility(View.VISIBLE);
		btnSubscription.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When VApplication.isUserLoggedIn reports no logged-in user, the click returns
				// without navigating; the check is given the view's context and the fragment
				// manager.
				if(!VApplication.isUserLoggedIn(v.getContext(), getFragmentManager()))
					return;
				
				getFragmentManager().beginTransaction().replace(R.id.container, EventsReminderFragment.newInstance()).addToBackStack(null).commit();				
			}
		});
	}

	@Override
	public String getTitle() {
		return "Афиша";
	}

	@Override
	public String getName() {
		return "Афиша главная";
	}

	@Override
	public boolean doSearch(String query) {
		// Returning false reports that this screen does not handle search.
		return false;
	}
}
