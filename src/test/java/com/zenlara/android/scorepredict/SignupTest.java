/*
 * Walks FormSignup's fragment steps as FormMainPage starts them for a newcomer, and checks the
 * refusals made locally and by the service as well as the account details that Tools reads back
 * afterwards. Two more tests cover the consent screen shown to a user who is already registered,
 * and linking an account to Google from Settings. click resets the dialog shadow and idles the
 * main looper, so that errorShown sees only the dialog from that click and shown sees committed
 * fragment changes. Google sign-in is simulated by answering the activity started for a result
 * with an "idToken" extra.
 */
package com.zenlara.android.scorepredict;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlara.android.scorepredict.activities.FormAppConsent;
import com.zenlara.android.scorepredict.activities.FormLinkGoogleSignin;
import com.zenlara.android.scorepredict.activities.FormMainPage;
import com.zenlara.android.scorepredict.activities.FormSignup;
import com.zenlara.android.scorepredict.activities.Settings;
import com.zenlara.android.scorepredict.fragments.ConsentFragment;
import com.zenlara.android.scorepredict.fragments.ExistingUserChooseFragment;
import com.zenlara.android.scorepredict.fragments.ExistingUserFragment;
import com.zenlara.android.scorepredict.fragments.SignupChoiceFragment;
import com.zenlara.android.scorepredict.model.Team;
import com.zenlara.android.scorepredict.tools.DataHelper;
import com.zenlara.android.scorepredict.tools.LoginResult2;
import com.zenlara.android.scorepredict.tools.Tools;
import com.zenlara.android.scorepredict.tools.WebInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Sign-up, sign-in and consent (issue 6): FormSignup's steps as the main page opens it for a newcomer, the consent
// screen of a registered user, and linking an account to Google from the settings.
public class SignupTest extends AppTestCase
{
	/**
	 * openSignup keeps this page, so a test can later deliver FormSignup's result to it.
	 */
	private FormMainPage main;

	// The main page as the launcher opens it: it stores the leagues and hands a newcomer to FormSignup.
	private FormSignup openSignup() throws Exception
	{
		main = Robolectric.buildActivity(FormMainPage.class).setup().get();
		// The spinner on the new-account step lists these stored leagues, so the test waits for
		// them before opening sign-up.
		await(() -> !DataHelper.getInstance(app).getLeagues().isEmpty());
		Intent signup = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FormSignup.class.getName(), signup.getComponent().getClassName());
		// FormSignup is built from the intent the main page started, so it receives the same
		// extras.
		return Robolectric.buildActivity(FormSignup.class, signup).setup().get();
	}

	private static Fragment shown(FormSignup signup)
	{
		// Idling first commits any pending fragment transaction before the container is read.
		ShadowLooper.idleMainLooper();
		return signup.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static void click(Activity activity, int id)
	{
		// Without this reset, a dialog left from an earlier click could be read as this click's
		// answer.
		ShadowAlertDialog.reset();
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void type(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}

	// The Google sign-in that a click on the step's sign-in button starts, answered with this credential
	private static void answerGoogleSignIn(Activity activity, String credential)
	{
		click(activity, R.id.sign_in_button);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The credential comes back as the "idToken" extra of a RESULT_OK answer to the sign-in
		// activity that the click started.
		shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("idToken", credential));
	}

	// The message of the error dialog a step shows after the service's answer to the last click
	private static String errorShown() throws Exception
	{
		// The service answers asynchronously, so the test waits for the dialog to appear.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String text(int id)
	{
		return app.getString(id);
	}

	@Test
	public void firstRunStepsThroughConsentAndBackAndDeclineCancels() throws Exception
	{
		FormSignup signup = openSignup();
		assertTrue(shown(signup) instanceof ConsentFragment);
		click(signup, R.id.btn_accept_consent);
		assertTrue(shown(signup) instanceof SignupChoiceFragment);
		// Existing user followed by "no" leads to the name-and-password step. The back presses
		// then go through ExistingUserChooseFragment and the choice step to consent. Declining
		// there finishes sign-up with RESULT_CANCELED.
		click(signup, R.id.btnExistingUser);
		click(signup, R.id.btnNo);
		assertTrue(shown(signup) instanceof ExistingUserFragment);

		signup.onBackPressed();
		assertTrue(shown(signup) instanceof ExistingUserChooseFragment);
		signup.onBackPressed();
		assertTrue(shown(signup) instanceof SignupChoiceFragment);
		signup.onBackPressed();
		assertTrue(shown(signup) instanceof ConsentFragment);
		click(signup, R.id.btn_decline_consent);
		assertTrue(signup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signup).getResultCode());
	}

	@Test
	public void turnedScreenKeepsTheSignupStep() throws Exception
	{
		// The activity is built without a main page. recreate simulates turning the screen, and
		// both the current step and the back stack under it must survive.
		ActivityController<FormSignup> signup = Robolectric.buildActivity(FormSignup.class).setup();
		click(signup.get(), R.id.btn_accept_consent);
		signup.recreate();
		assertTrue(shown(signup.get()) instanceof SignupChoiceFragment);
		signup.get().onBackPressed();
		assertTrue(shown(signup.get()) instanceof ConsentFragment);
	}

	@Test
	public void newAccountWithNameAndLeagueIsSavedAndTheMainPageLoadsItsData() throws Exception
	{
		FormSignup signup = openSignup();
		click(signup, R.id.btn_accept_consent);
		click(signup, R.id.btnNewUser);
		click(signup, R.id.btnNo);
		Spinner leagues = (Spinner) signup.findViewById(R.id.CLeague);
		// The spinner items are Team objects. Choosing position 1 is saved as league 6.
		assertEquals(3, leagues.getCount());
		assertEquals("Spain", ((Team) leagues.getItemAtPosition(1)).name);
		leagues.setSelection(1);

		type(signup, R.id.CUserName, "alice1");
		click(signup, R.id.btnCreate);
		// A name already taken is refused by the service. A new name is then accepted and finishes
		// with RESULT_OK.
		assertEquals(text(R.string.ErrorDuplicateUserName), errorShown());

		type(signup, R.id.CUserName, "newbie7");
		click(signup, R.id.btnCreate);
		await(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals(6, Tools.getLeague(app));
		// Logging in with the stored password must return the stored user id, which shows the
		// account exists on the service.
		LoginResult2 login = WebInterface.login(app, "newbie7", Tools.getPassword(app)).data;
		assertEquals(Tools.getUserId(app), login.details.userId);

		// The test delivers sign-up's success to the main page by hand. The page must then load
		// its matches.
		shadowOf(main).receiveResult(new Intent(main, FormSignup.class), Activity.RESULT_OK, null);
		final AdapterView<?> matches = (AdapterView<?>) main.findViewById(R.id.lvfixtures);
		await(() -> matches.getAdapter() != null && matches.getAdapter().getCount() > 0);
	}

	// Tools.validateLogin's refusals, before anything reaches the service: here no league is stored to choose.
	@Test
	public void badNamesAndNoLeagueAreRefused() throws Exception
	{
		// With no main page started first, no leagues are stored. The fourth name is valid, so its
		// only refusal is the missing league.
		FormSignup signup = Robolectric.buildActivity(FormSignup.class).setup().get();
		click(signup, R.id.btn_accept_consent);
		click(signup, R.id.btnNewUser);
		click(signup, R.id.btnNo);
		String[][] refusals = { { "", text(R.string.ErrorInvalidUserName) }, { "abcd", text(R.string.ErrorShortUserName) },
				{ "abc_de", text(R.string.ErrorUserNameInvalidCharacters) }, { "abcde", text(R.string.ErrorSelectALeague) } };
		for (String[] refusal : refusals)
		{
			type(signup, R.id.CUserName, refusal[0]);
			click(signup, R.id.btnCreate);
			// Each refusal is shown as a toast. Sign-up must not finish, and no user is saved.
			assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
		}
		assertTrue(!signup.isFinishing() && !Tools.isUserRegistered(app));
	}

	@Test
	public void newAccountWithGoogleSignsInWithThatCredential() throws Exception
	{
		FormSignup signup = openSignup();
		click(signup, R.id.btn_accept_consent);
		click(signup, R.id.btnNewUser);
		// Choosing "yes" takes the Google path for the new name. No league is picked here, and the
		// saved league is 8.
		click(signup, R.id.btnYes);
		type(signup, R.id.CUserName, "googly1");
		answerGoogleSignIn(signup, "google-googly");

		await(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals(8, Tools.getLeague(app));
		LoginResult2 login = WebInterface.loginWithCredential(app, "google-googly").data;
		assertEquals(Tools.getUserId(app), login.details.userId);
		// The password stored locally must equal the one the service returns for the credential.
		assertEquals(Tools.getPassword(app), login.details.password);
	}

	@Test
	public void signInWithNameAndPasswordSavesTheAccount() throws Exception
	{
		FormSignup signup = openSignup();
		click(signup, R.id.btn_accept_consent);
		click(signup, R.id.btnExistingUser);
		click(signup, R.id.btnNo);
		type(signup, R.id.CUserName, "alice1");
		type(signup, R.id.CPassword, "alice1xx");
		click(signup, R.id.btnSignin);
		assertEquals(text(R.string.ErrorIncorrectPassword), errorShown());
		type(signup, R.id.CUserName, "nobody1");
		// The password field keeps its wrong value, so the refusal here is for the unknown name.
		click(signup, R.id.btnSignin);
		assertEquals(text(R.string.ErrorIncorrectUserName), errorShown());

		type(signup, R.id.CUserName, "alice1");
		type(signup, R.id.CPassword, "alice1pw");
		click(signup, R.id.btnSignin);
		await(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals(1, Tools.getUserId(app));
		assertEquals("alice1pw", Tools.getPassword(app));
		assertEquals("alice1@mail.example", Tools.getEmail(app));
		// A successful sign-in also stores the email and the cup registration.
		assertTrue(Tools.isCupRegistered(app));
	}

	@Test
	public void signInWithGoogleSavesThePasswordTheServiceReturns() throws Exception
	{
		FormSignup signup = openSignup();
		click(signup, R.id.btn_accept_consent);
		click(signup, R.id.btnExistingUser);
		// The Google button is on the step after btnExistingUser, so no "no" click comes first. An
		// unknown credential is refused, and the known one stores the user id, league and password
		// that the service returns.
		answerGoogleSignIn(signup, "google-nobody");
		assertEquals(text(R.string.ErrorIncorrectUserName), errorShown());

		answerGoogleSignIn(signup, "google-grace");
		await(signup::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
		assertEquals(7, Tools.getUserId(app));
		assertEquals(6, Tools.getLeague(app));
		assertEquals("grace7pw", Tools.getPassword(app));
	}

	@Test
	public void registeredUserIsAskedForConsentUntilAccepted() throws Exception
	{
		// Signed in before the app asked for consent
		Tools.saveLoginDetails(app, 1, "alice1", "alice1pw", "", 8, true, false);
		// Declining finishes the consent screen but leaves it to be asked again on the next
		// launch. Only accepting stops it, so the final launch starts no activity.
		for (int button : new int[] { R.id.btn_decline_consent, R.id.btn_accept_consent })
		{
			FormMainPage first = Robolectric.buildActivity(FormMainPage.class).setup().get();
			Intent consent = shadowOf(first).getNextStartedActivity();
			assertEquals(FormAppConsent.class.getName(), consent.getComponent().getClassName());
			FormAppConsent screen = Robolectric.buildActivity(FormAppConsent.class, consent).setup().get();
			click(screen, button);
			assertTrue(screen.isFinishing());
		}

		FormMainPage next = Robolectric.buildActivity(FormMainPage.class).setup().get();
		assertNull(shadowOf(next).getNextStartedActivity());
	}

	@Test
	public void accountLinkedToGoogleFromTheSettingsSignsInWithIt() throws Exception
	{
		signIn(2, "bobby2", "bobby2pw", 8);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Header 0 opens the user preference fragment. Its item at position 1 starts
		// FormLinkGoogleSignin.
		settings.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		PreferenceFragment user = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		((ListView) user.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(FormLinkGoogleSignin.class.getName(), started.getComponent().getClassName());

		FormLinkGoogleSignin link = Robolectric.buildActivity(FormLinkGoogleSignin.class, started).setup().get();
		answerGoogleSignIn(link, "google-bobby");
		await(link::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
		// After linking, the Google credential must log in as user 2.
		assertEquals(2, WebInterface.loginWithCredential(app, "google-bobby").data.details.userId);
	}
}
