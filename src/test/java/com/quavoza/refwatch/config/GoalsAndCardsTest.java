/*
 * Drives the goals and cards screen as the face opens it mid-game. startGame packs team, scores,
 * colours, period, timer status, game time and earlier events into the intent, and every tap idles
 * the looper. Each recorded change is read from the last broadcast the app sent, whose action
 * names the kind of event and whose event list ends with the new or edited one. cellView finds a
 * text cell by exact text anywhere under a view, so number pad digits, reasons and summary entries
 * are pressed by what they show.
 */
package com.quavoza.refwatch.config;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavoza.refwatch.R;
import com.quavoza.refwatch.common.Event;
import com.quavoza.refwatch.common.RefWatchSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: goals and cards, started as the face starts it during a game. */
public class GoalsAndCardsTest extends ConfigScreens
{
	private void startGame(String timerStatus, Event... events)
	{
		Bundle extras = new Bundle();
		// HOME selects the home side at start; scores are 1 to 0, home red and away blue, and 600
		// seconds is ten minutes of game time.
		extras.putString("KEY_INTENT_GOALS_AND_CARDS", "HOME");
		extras.putString("KEY_TEAM", "");
		extras.putInt("HOME_TEAM_SCORE", 1);
		extras.putInt("AWAY_TEAM_SCORE", 0);
		extras.putInt("HOME_TEAM_COLOR", Color.RED);
		extras.putInt("AWAY_TEAM_COLOR", Color.BLUE);
		extras.putInt("KEY_PERIOD_NUM", 1);
		extras.putString("KEY_TIMER_STATUS", timerStatus);
		extras.putLong("KEY_GAME_TIME_SECONDS", 600L);
		extras.putString("KEY_KICKOFF_DIRECTION", "");
		ArrayList<Event> list = new ArrayList<>();
		for (Event event : events) {
			list.add(event);
		}
		extras.putParcelableArrayList("KEY_GAME_EVENTS", list);
		start(extras);
	}

	private static Event card(String type, String team, String number)
	{
		// A card in period 1 with reason code UB; team and number vary per test.
		return new Event(1, 0, 300, type, team, number, "UB", "");
	}

	private void click(int id)
	{
		mActivity.findViewById(id).performClick();
		idle();
	}

	/** Taps the cell showing the text in the given table. */
	private void cell(int tableId, String... texts)
	{
		for (String text : texts) {
			cellView(mActivity.findViewById(tableId), text).performClick();
			idle();
		}
	}

	private static TextView cellView(View v, String text)
	{
		// Unlike find in the base class, visibility is not checked, so a match inside a hidden
		// table can be returned.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = cellView(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private String text(int id)
	{
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Intent lastBroadcast()
	{
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Null when nothing has been sent, which lets a test show that a cancel broadcast nothing.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	private static ArrayList<Event> intentEvents()
	{
		return lastBroadcast().getParcelableArrayListExtra("KEY_GAME_EVENTS");
	}

	private static Event lastEvent(Intent intent)
	{
		ArrayList<Event> events = intent.getParcelableArrayListExtra("KEY_GAME_EVENTS");
		return events.get(events.size() - 1);
	}

	@Test
	public void goalAndCardsAreRecordedAndBroadcast()
	{
		startGame("RUNNING");
		click(R.id.away_score);
		// The goal is broadcast as soon as it is added, with the away score already at 1, before
		// any player number is entered.
		click(R.id.add_goal);
		assertEquals("ACTION_GOAL_ADD", lastBroadcast().getAction());
		assertEquals(1, lastBroadcast().getIntExtra("AWAY_TEAM_SCORE", -1));
		assertEquals("Skip", text(R.id.skip_or_ok));
		// Digits append in order, 1 then 0 giving 10, and the button turns from Skip to OK.
		cell(R.id.player_number_table, "1", "0");
		assertEquals("10", text(R.id.player_number));
		click(R.id.skip_or_ok);
		Event goal = lastEvent(lastBroadcast());
		assertEquals("Away #10", goal.getDescription());
		assertEquals(RefWatchSettings.Team.AWAY, goal.getTeam());
		assertTrue(shown(R.id.arrows));

		click(R.id.home_score);
		click(R.id.yellow_card);
		assertTrue(shown(R.id.yc_reasons));
		cell(R.id.yc_reasons, "DT");
		// After a reason is picked the button stays disabled until a number is typed; the
		// broadcast then carries the reason code, and the description ends with it in brackets.
		assertFalse(mActivity.findViewById(R.id.skip_or_ok).isEnabled());
		cell(R.id.player_number_table, "7");
		click(R.id.skip_or_ok);
		assertEquals("ACTION_YELLOW_CARD", lastBroadcast().getAction());
		assertEquals("DT", lastBroadcast().getStringExtra("KEY_YELLOW_CARD_CODE"));
		assertEquals("Home #7 (DT)", lastEvent(lastBroadcast()).getDescription());

		click(R.id.red_card);
		cell(R.id.rc_reasons, "SFP");
		cell(R.id.player_number_table, "4");
		click(R.id.skip_or_ok);
		assertEquals("ACTION_RED_CARD", lastBroadcast().getAction());
		assertEquals(Event.EventType.RED_CARD, lastEvent(lastBroadcast()).getEventType());

		click(R.id.show_summary2);
		assertTrue(shown(R.id.goals_and_cards_list));
		// The summary lists both home cards by number and the away goal by its minute, 600 seconds
		// shown as " 10'".
		assertNotNull(cellView(mActivity.findViewById(R.id.home_team), "#7"));
		assertNotNull(cellView(mActivity.findViewById(R.id.home_team), "#4"));
		assertNotNull(cellView(mActivity.findViewById(R.id.away_team), " 10'"));
	}

	private TextView listedHomeGoal()
	{
		click(R.id.show_summary);
		// The first child of the first row in the home list, which here is the one listed goal.
		return (TextView) ((ViewGroup) ((ViewGroup) mActivity.findViewById(R.id.home_team)).getChildAt(0)).getChildAt(0);
	}

	@Test
	public void longPressEditsAListedGoal()
	{
		startGame("RUNNING", new Event(1, 0, 600, "GOAL_ADD", "HOME", "10", "", "Home #10"), card("YELLOW_CARD", "AWAY", "4"));
		assertEquals("10'", listedHomeGoal().getText().toString().trim());
		// A long press reopens the pad holding the goal's number; C clears it and 1, 2 make 12.
		listedHomeGoal().performLongClick();
		idle();
		assertEquals("10", text(R.id.player_number));
		cell(R.id.player_number_table, "C", "1", "2");
		click(R.id.skip_or_ok);
		assertEquals("ACTION_GOAL_ADD", lastBroadcast().getAction());
		assertEquals("Home #12", intentEvents().get(0).getDescription());
		// Editing rebroadcasts the existing first event instead of adding one, so the home score
		// stays at 1.
		assertEquals(1, lastBroadcast().getIntExtra("HOME_TEAM_SCORE", -1));

		// Editing while the other team is selected moves the goal to that team.
		click(R.id.away_score);
		listedHomeGoal().performLongClick();
		idle();
		click(R.id.skip_or_ok);
		// With the away side selected, the same edit takes the goal from home, 1 to 0, and gives
		// it to away, 0 to 1.
		assertEquals(0, lastBroadcast().getIntExtra("HOME_TEAM_SCORE", -1));
		assertEquals(1, lastBroadcast().getIntExtra("AWAY_TEAM_SCORE", -1));
		assertEquals(RefWatchSettings.Team.AWAY, intentEvents().get(0).getTeam());

		// A card reopens its reasons with the old one marked, then keeps its number.
		click(R.id.show_summary);
		cellView(mActivity.findViewById(R.id.away_team), "#4").performLongClick();
		idle();
		// The old reason UB is marked with a white background; picking PI keeps the number 4, and
		// the description then shows the new reason.
		assertEquals(Color.WHITE, ((ColorDrawable) cellView(mActivity.findViewById(R.id.yc_reasons), "UB").getBackground()).getColor());
		cell(R.id.yc_reasons, "PI");
		assertEquals("4", text(R.id.player_number));
		click(R.id.skip_or_ok);
		assertEquals("ACTION_YELLOW_CARD", lastBroadcast().getAction());
		assertEquals("Away #4 (PI)", lastEvent(lastBroadcast()).getDescription());
	}

	@Test
	public void kickoffTeamAndDirectionBeforeTheStart()
	{
		startGame("NOT_STARTED");
		// Before the start the kickoff button is shown and the goal button is hidden.
		assertTrue(shown(R.id.kickoff));
		assertFalse(shown(R.id.add_goal));
		click(R.id.kickoff);
		assertEquals("ACTION_KICKOFF", lastBroadcast().getAction());
		// The team in the broadcast is the home side named in the starting intent.
		assertEquals("HOME", lastBroadcast().getStringExtra("KEY_TEAM"));
		assertEquals("Skip", text(R.id.skip_or_ok2));
		cell(R.id.kickoff_directions, "TO", "AR1");
		assertEquals("OK", text(R.id.skip_or_ok2));
		click(R.id.skip_or_ok2);
		// The chosen directions are joined with a space in the order tapped, and the button reads
		// OK once they are set.
		assertEquals("TO AR1", lastBroadcast().getStringExtra("KEY_KICKOFF_DIRECTION"));
		assertTrue(text(R.id.home_score).startsWith("\u25c1"));
	}

	@Test
	public void moreRedCardReasonsRecordOrCancel()
	{
		startGame("RUNNING");
		click(R.id.red_card);
		click(R.id.rc_more);
		assertTrue(shown(R.id.rc_more_reasons));
		cell(R.id.rc_more_reasons, mActivity.getString(android.R.string.cancel));
		assertTrue(shown(R.id.arrows));
		// Cancel sends no broadcast at all and returns to the main view with its arrows.
		assertEquals(null, lastBroadcast());
		click(R.id.red_card);
		click(R.id.rc_more);
		cell(R.id.rc_more_reasons, "ABAN");
		// Abandonment is sent as a terminated action whose last event is ABANDONED, and the
		// activity finishes.
		assertEquals("ACTION_TERMINATED", lastBroadcast().getAction());
		assertEquals(Event.EventType.ABANDONED, lastEvent(lastBroadcast()).getEventType());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void playerNumberPadTakesThreeDigitsAndClears()
	{
		startGame("RUNNING");
		click(R.id.add_goal);
		cell(R.id.player_number_table, "1", "2", "3", "4");
		// The fourth digit is ignored, so a number stops at three digits.
		assertEquals("123", text(R.id.player_number));
		assertEquals("OK", text(R.id.skip_or_ok));
		cell(R.id.player_number_table, "C");
		assertEquals("", text(R.id.player_number));
		assertEquals("Skip", text(R.id.skip_or_ok));
		// Clearing empties the number, brings back Skip and disables the clear button itself.
		assertFalse(mActivity.findViewById(R.id.clear_player_number).isEnabled());
	}

	@Test
	public void padShowsANumberThatHasACardInTheCardColour()
	{
		startGame("RUNNING", card("YELLOW_CARD", "HOME", "5"), card("RED_CARD", "HOME", "5"), card("RED_CARD", "AWAY", "9"));
		click(R.id.add_goal);
		cell(R.id.player_number_table, "5");
		// Home #5 holds a yellow and a red card and the pad shows yellow; home #9 has no card and
		// shows black.
		assertEquals(Color.YELLOW, ((ColorDrawable) mActivity.findViewById(R.id.player_number).getBackground()).getColor());
		cell(R.id.player_number_table, "C", "9");
		assertEquals(Color.BLACK, ((ColorDrawable) mActivity.findViewById(R.id.player_number).getBackground()).getColor());
		click(R.id.away_score);
		click(R.id.add_goal);
		cell(R.id.player_number_table, "9");
		// Away #9 has a red card, so on the away side the same digit shows red: cards are looked
		// up per team.
		assertEquals(Color.RED, ((ColorDrawable) mActivity.findViewById(R.id.player_number).getBackground()).getColor());
	}
}
