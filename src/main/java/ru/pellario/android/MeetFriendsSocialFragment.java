/*
 * Lets the user tick friends in a loaded social friend list and send them an invitation to meet
 * about one object. The ids of ticked friends live in selectedList: dataLoaded copies them onto
 * freshly loaded items, and gotoToUser toggles them on each tap. showDialog asks for the
 * invitation text and an optional date through a nested date and time picker. On publish, several
 * VK friends first get a new group chat through vkCreateChat, and the message goes out through
 * sendSocial. sendSocial sends VK requests only when social is 1.
 */
package ru.pellario.android;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.calendar.TimePicker;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Turns the inherited friend list into a multi-select list: tapping a friend toggles a tick
 * instead of following the base class's per-item action.
 */
public class MeetFriendsSocialFragment extends FriendsSocialFragment {
    public static final String TAG = "MeetFrSocialFragment";

    private static final String ARG_OBJECT_ID = "object_id";
    private static final String ARG_TEXT = "text";

    /**
     * Each id appears at most once, because gotoToUser adds an id only when its item is unticked.
     * The order of adding is the order joined into user_ids.
     */
    List<String> selectedList = new ArrayList<String>();
    int objectId;
    String meetText;

    /**
     * Stores 1 under "social", the value that every VK branch below checks, together with the
     * object id and the text used in titles and prefills.
     */
    public static Fragment newInstance(int objectId, String text) {
        Fragment fragment = new MeetFriendsSocialFragment();

        Bundle args = new Bundle();
        args.putInt("social", 1);
        args.putInt(ARG_OBJECT_ID, objectId);
        args.putString(ARG_TEXT, text);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        objectId = getArguments().getInt(ARG_OBJECT_ID);
        // The key is always put by newInstance, but a null text still comes back as the empty
        // default, so meetText is not null after this read.
        meetText = getArguments().getString(ARG_TEXT, "");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void dataLoaded(JSONObject jsonObject) {
        // The ticks are reapplied only for a non-null response, to whatever objectList holds after
        // the parent has handled it, so selections survive a reload.
        super.dataLoaded(jsonObject);
        if (jsonObject != null) {
            for (FriendItem friendItem : objectList) {
                friendItem.checked = selectedList.contains(friendItem.id);
            }

            FriendsAdapter adapter = new FriendsAdapter(getActivity(), objectList);

            lvFriends.setAdapter(adapter);
        }
    }

    @Override
    protected void gotoToUser(FriendItem item) {
        // Flips list membership and the item's flag together, keeping selectedList and the checked
        // flags in step.
        if (item.checked) {
            selectedList.remove(item.id);
        } else {
            selectedList.add(item.id);
        }
        // The refresh assumes the list view's adapter is a HeaderViewListAdapter wrapping a
        // BaseAdapter, so notifyDataSetChanged goes to the wrapped one.
        item.checked = !item.checked;
        ((BaseAdapter) ((HeaderViewListAdapter) lvFriends.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void showDialog() {
        // With nothing ticked, only a toast is shown and no dialog opens.
        if (selectedList.size() == 0) {
            Toast.makeText(getActivity(), R.string.select_friends, Toast.LENGTH_SHORT).show();
        } else {
            LayoutInflater mInflater = LayoutInflater.from(getActivity());
            View layout = mInflater.inflate(R.layout.meet_dialog, null, false);
            final EditText etText = (EditText) layout.findViewById(R.id.etText);
            etText.setText(getString(R.string.meet_in, meetText));
            final EditText etDate = (EditText) layout.findViewById(R.id.etDate);
            etDate.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acting only on ACTION_UP opens one picker per tap. Returning false, here and
                    // at the end, leaves normal touch handling to the EditText.
                    if (event.getAction() != MotionEvent.ACTION_UP)
                        return false;
                    String dateStr = etDate.getText().toString();
                    Log.v(TAG, "onClick " + dateStr);

                    Calendar selDate = VUtils.stringToCalendar(dateStr, "dd.MM.yyyy HH:mm");
                    // An empty field moves the start 30 minutes past whatever stringToCalendar
                    // returned for the empty string.
                    if (dateStr.length() == 0)
                        selDate.add(Calendar.MINUTE, 30);

                    final int year = selDate.get(Calendar.YEAR);
                    final int month = selDate.get(Calendar.MONTH);
                    final int day = selDate.get(Calendar.DAY_OF_MONTH);
                    final int hour = selDate.get(Calendar.HOUR_OF_DAY);
                    final int minute = selDate.get(Calendar.MINUTE);

                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);

                    Calendar minDate = Calendar.getInstance();
                    minDate.set(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH),
                            minDate.get(Calendar.DAY_OF_MONTH), minDate.get(Calendar.HOUR_OF_DAY), minDate.get(Calendar.MINUTE));

                    final DatePicker datePicker = new DatePicker(getActivity());
                    datePicker.setCalendarViewShown(false);
                    datePicker.init(year, month, day, null);
                    // The minimum is taken from the current clock, so earlier days cannot be
                    // picked. The time of day is checked only when Done is pressed.
                    datePicker.setMinDate(minDate.getTimeInMillis());

                    final TimePicker timePicker = new TimePicker(getActivity());
                    timePicker.setIs24HourView(true);
                    // The picker starts at the hour and minute taken from selDate: 14:45 starts
                    // at 14:45.
                    timePicker.setCurrentHour(hour);
                    timePicker.setCurrentMinute(minute);

                    // Centres the time picker under the date picker in the vertical layout.
                    ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((LinearLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                    timePicker.setLayoutParams(layoutParams);

                    linearLayout.addView(datePicker);
                    linearLayout.addView(timePicker);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppAlertDialogStyle);
                    builder.setTitle(R.string.meet_date);
                    builder.setView(linearLayout);
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The date and time are combined and must lie after the current
                            // moment. For example, if it is 14:45, picking 14:40 today shows
                            // time_low and leaves the field unchanged, while 15:00 is accepted.
                            Calendar minNow = Calendar.getInstance();
                            Calendar selDate = Calendar.getInstance();
                            selDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                            if (minNow.before(selDate)) {
                                // Uses the same pattern that the touch handler parses, so
                                // reopening the picker starts at the chosen value.
                                String dateString = VUtils.calendarToString(selDate, "dd.MM.yyyy HH:mm");
                                Log.v(TAG, "selectedDate " + dateString);
                                etDate.setText(dateString);
                            } else {
                                Toast.makeText(getActivity(), R.string.time_low, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.show();
                    return false;
                }

            });
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppAlertDialogStyle);
            builder.setTitle(R.string.do_meeting);
            builder.setView(layout);
            builder.setPositiveButton(R.string.publish, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = etText.getText().toString();
                    String date = etDate.getText().toString();
                    // The label is added only when a date was chosen. An empty date stays empty
                    // and leaves an empty line in the message.
                    if (!TextUtils.isEmpty(date))
                        date = "Время встречи " + date;

                    // On VK, three ticked friends get one shared chat created first, while a
                    // single friend, or any other social value, goes straight to sendSocial
                    // without a chat id.
                    if (selectedList.size() > 1 && social == 1) {
                        vkCreateChat(text, date);
                    } else {
                        sendSocial(text, date, null);
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Creates a VK chat titled with meetText for all selected users. On success the new chat id is
     * read from the "response" field.
     */
    private void vkCreateChat(final String text, final String date) {
        VKRequest request = new VKRequest("messages.createChat", VKParameters.from("title", "Встреча в " + meetText,
                "user_ids", VUtils.joinArrayToString(selectedList)));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                Log.v(TAG, "onComplete " + response.json.toString());
                // optString gives an empty string when the field is missing, which makes
                // sendSocial fall back to addressing the users directly.
                String chat_id = response.json.optString("response");
                sendSocial(text, date, chat_id);
            }

            @Override
            public void onError(VKError error) {
                Log.v(TAG, "onError " + error);
                // If creating the chat fails, the invitation is still sent, to the users one by
                // one.
                sendSocial(text, date, null);
            }
        });
    }

    /**
     * Builds the message as text, a full stop, then the date line and the object link on separate
     * lines. For example, "Hi" with no date gives "Hi.", an empty line, then the link.
     */
    private void sendSocial(String text, String date, String chat_id) {
        // The wait dialog opens before the request, and each of the two VK callbacks hides it.
        dialogWait.show();

        if (social == 1) {
            VKRequest request;
            // A non-empty chat id sends one message into that chat. Otherwise the comma-joined
            // selectedList is used as user_ids.
            if (!TextUtils.isEmpty(chat_id)) {
                request = new VKRequest("messages.send", VKParameters.from("message",
                        String.format("%s.\n%s\n%s", text, date, VApplication.getObjectLink(objectId)),
                        "chat_id", chat_id));
            } else {
                request = new VKRequest("messages.send", VKParameters.from("message",
                        String.format("%s.\n%s\n%s", text, date, VApplication.getObjectLink(objectId)),
                        "user_ids", VUtils.joinArrayToString(selectedList)));
            }
            request.executeWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    Log.v(TAG, "onComplete " + response.json.toString());
                    Toast.makeText(getActivity(), R.string.meet_scheduled, Toast.LENGTH_LONG).show();
                    dialogWait.hide();
                }

                @Override
                public void onError(VKError error) {
                    Log.v(TAG, "onError " + error);
                    dialogWait.hide();
                    Toast.makeText(getActivity(), R.string.unsuccess_publish, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
