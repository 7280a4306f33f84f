/*
 * Shows a column of menu buttons and passes each tap to the host activity as a MENU_ITEM value
 * through MenuListener. onAttach binds the activity as that listener and onDetach drops it, so a
 * button does nothing outside that window. The sign-out button is wired to a confirmation dialog
 * but then hidden. An activated list position is also kept: onSaveInstanceState writes it to the
 * Bundle and onViewCreated restores it.
 */
package com.evvobex.swipehqc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.telrevik.swipehqc.R;

public class MenuFragment extends SherlockFragment {

    /**
     * Each value names one button; the matching click handler passes it to onMenuItemSelected.
     */
    public enum MENU_ITEM {
        PRODUCTS,
        INVOICES,
        TRANSACTIONS,
        NEW_SALE,
        SETTINGS,
        HELP,
        SIGN_OUT
    }

    /**
     * Bundle key that onSaveInstanceState writes and onViewCreated reads back.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    private ListView mMenuItems;
    private MenuListener mListener;

    /**
     * INVALID_POSITION means no item is activated, and in that case onSaveInstanceState stores
     * nothing under the key.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance(String param1, String param2) {
        // Both parameters are ignored, so the result is the same as calling the no-argument
        // constructor.
        MenuFragment fragment = new MenuFragment();
        return fragment;
    }
    
    public MenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // The key exists only if a valid position was saved, so a fresh start leaves
            // mActivatedPosition at INVALID_POSITION.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        // Every handler checks mListener first because it is null before onAttach and after
        // onDetach, so a tap then is dropped.
        Button button = (Button) v.findViewById(R.id.menu_products_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuItemSelected(MENU_ITEM.PRODUCTS);
                }
            }
        });

        button = (Button) v.findViewById(R.id.menu_invoices_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuItemSelected(MENU_ITEM.INVOICES);
                }
            }
        });

        button = (Button) v.findViewById(R.id.menu_transactions_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuItemSelected(MENU_ITEM.TRANSACTIONS);
                }
            }
        });

        button = (Button) v.findViewById(R.id.menu_new_sale_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuItemSelected(MENU_ITEM.NEW_SALE);
                }
            }
        });

        button = (Button) v.findViewById(R.id.menu_settings_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuItemSelected(MENU_ITEM.SETTINGS);
                }
            }
        });

        button = (Button) v.findViewById(R.id.menu_help_button);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMenuItemSelected(MENU_ITEM.HELP);
                }
            }
        });

        button = (Button) v.findViewById(R.id.mainSignoutBtn);
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                signOutClicked();
            }
        });

        // The sign-out handler stays attached, but GONE hides the button so it cannot be tapped
        // unless made visible again.
        button.setVisibility(View.GONE);

        return v;
    }

    public void onButtonPressed(Uri uri) {

    }

    private void signOutClicked()
    {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(R.string.menuactivity_signout_confirm)
                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Sign-out happens only on "yes"; the "no" button has a null listener and
                        // only dismisses the dialog.
                        PinValidatorActivity.signOut(getActivity());
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement MenuListener; otherwise attaching fails at once
            // with a ClassCastException rather than later on a click.
            mListener = (MenuListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from calling into an activity it is no longer
        // attached to.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A position of, say, 3 is written to outState; INVALID_POSITION is skipped, so restore
        // then leaves the default.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }
    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        if (mMenuItems != null) {
            // Has no effect while mMenuItems is null.
            mMenuItems.setChoiceMode(activateOnItemClick
                    ? ListView.CHOICE_MODE_SINGLE
                    : ListView.CHOICE_MODE_NONE);
        }
    }

    private void setActivatedPosition(int position) {
        if (mMenuItems != null) {
            if (position == ListView.INVALID_POSITION) {
                // Unchecks the item stored before, e.g. going from 2 to INVALID_POSITION unchecks
                // item 2; this must run before the field is overwritten below.
                mMenuItems.setItemChecked(mActivatedPosition, false);
            } else {
                mMenuItems.setItemChecked(position, true);
            }
        }
        // Stored even when mMenuItems is null, so the position is still saved and restored.
        mActivatedPosition = position;
    }
    public static interface MenuListener
    {
        /**
         * Receives the MENU_ITEM of the button that was tapped.
         */
        public void onMenuItemSelected(MENU_ITEM menuItem);
    }
}
