package org.elrazo.packmoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class TransferTest extends AppTestBase {
    private static final String SEND = "https://api.example/packmoney/scripts/script.trans.send.php?type=";
    private static final int HOME = R.id.mMainFrame;
    private static final int LIST = R.id.tMainFrame;
    private static int users;

    private File receipt;
    private int uid;
    private String phone;

    /** A 40 x 30 JPEG receipt on disk, and a new logged-in user. */
    @Before
    public void logInWithAReceipt() throws Exception {
        receipt = File.createTempFile("receipt", ".jpg");
        receipt.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", receipt);
        users++;
        phone = "09770000" + users;
        uid = logIn("Sender " + users, phone, "sender" + users + "@mail.example");
    }

    private String receiptBase64() throws Exception {
        return Base64.encodeToString(Files.readAllBytes(receipt.toPath()), Base64.DEFAULT);
    }

    private static MainActivity mainActivity() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForScreen(main, HOME, HomeFragment.class);
        return main;
    }

    private static void navigate(FragmentActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).setSelectedItemId(item);
    }

    /** Fills step 1 and goes on to step 2. */
    private static void toStepTwo(MainActivity main, String name, String amount, String currency) throws Exception {
        type(main, HOME, R.id.toName, name);
        choose(main, HOME, R.id.toService, "MTN MOBILE MONEY");
        type(main, HOME, R.id.toNumber, "0955123456");
        type(main, HOME, R.id.toAmount, amount);
        choose(main, HOME, R.id.frCurrency, currency);
        click(main, HOME, R.id.send2);
        waitForScreen(main, HOME, HomeFragmentSendTwo.class);
    }

    /** Fills step 1 and goes on to step 2, where the fees and the rate arrive. */
    private static void stepOne(MainActivity main, String name, String amount, String currency) throws Exception {
        toStepTwo(main, name, amount, currency);
        waitFor(() -> text(main, HOME, R.id.amnt2).startsWith("Total amount to submit"));
    }

    /** Taps the receipt frame and answers with the receipt, as the gallery does. */
    private void pickReceipt(FragmentActivity activity, int frame) {
        click(activity, frame, R.id.proof);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(receipt)));
        assertTrue(receiptShown(activity, frame) != null);
    }

    /** The receipt's bitmap where the frame shows one instead of its placeholder. */
    private static Bitmap receiptShown(FragmentActivity activity, int frame) {
        Drawable shown = ((ImageView) shown(activity, frame).getView().findViewById(R.id.proof)).getDrawable();
        Bitmap placeholder = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_receipt, null)).getBitmap();
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        return bitmap != placeholder ? bitmap : null;
    }

    /** A list once its fetch has answered. */
    private static ListView answered(FragmentActivity activity, int frame, int list) throws Exception {
        waitFor(() -> shown(activity, frame) != null && shown(activity, frame).getView() != null
                && ((ListView) shown(activity, frame).getView().findViewById(list)).getAdapter() != null);
        return shown(activity, frame).getView().findViewById(list);
    }

    /** The names a list shows. */
    private static String listed(FragmentActivity activity, int frame, int list) throws Exception {
        ListView view = answered(activity, frame, list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            names.append(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.toname)).getText()).append(";");
        }
        return names.toString();
    }

    private static void open(FragmentActivity activity, int frame, int list, int position) throws Exception {
        answered(activity, frame, list).performItemClick(null, position, position);
    }

    private void send(int from, String toName, String toNumber) throws Exception {
        assertEquals("OK", post(SEND + "sent", "image", receiptBase64(), "uid", String.valueOf(from), "toname", toName,
                "toservice", "MTN MOBILE MONEY", "tonumber", toNumber, "toamount", "50", "dbfee", "2.50",
                "frcurrency", "AMERICAN DOLLAR", "tocurrency", "AMERICAN DOLLAR", "dbrate", "1.0").getString("message"));
    }

    @Test
    public void sendsMoneyWithAReceipt() throws Exception {
        MainActivity main = mainActivity();
        String[] toasts = {"NAME REQUIRED", "CHOOSE THE SERVICE", "PHONE NUMBER REQUIRED",
                "HOW MUCH MONEY ARE YOU SENDING?", "CHOOSE YOUR CURRENCY"};
        Runnable[] fills = {() -> type(main, HOME, R.id.toName, "Bob Mulenga"),
                () -> choose(main, HOME, R.id.toService, "MTN MOBILE MONEY"),
                () -> type(main, HOME, R.id.toNumber, "0955123456"),
                () -> type(main, HOME, R.id.toAmount, "100"), () -> { }};
        for (int i = 0; i < toasts.length; i++) {
            click(main, HOME, R.id.send2);
            waitForToast(toasts[i]);
            fills[i].run();
        }

        stepOne(main, "Bob Mulenga", "100", "EURO");
        assertEquals("Fees : 5.00 AMERICAN DOLLAR", text(main, HOME, R.id.fees));
        assertEquals("Sub total : 105.0 AMERICAN DOLLAR", text(main, HOME, R.id.tot1));
        assertEquals("Exchange rate from EURO to AMERICAN DOLLAR : 0.92", text(main, HOME, R.id.rates));
        assertEquals("Total amount to submit: " + (105.0f * 0.92f) + " EURO", text(main, HOME, R.id.amnt2));

        click(main, HOME, R.id.upload);
        waitForToast("CHOOSE THE IMAGE OF YOUR RECEIPT");
        pickReceipt(main, HOME);
        click(main, HOME, R.id.upload);
        waitForToast("Transaction successful");
        waitForScreen(main, LIST, TransactionsSentFragment.class);
        assertEquals("1) Bob Mulenga;", listed(main, LIST, R.id.sentView));

        navigate(main, R.id.nav_home);
        waitForScreen(main, HOME, HomeFragment.class);
        assertEquals(null, shown(main, LIST));
    }

    @Test
    public void anAmountTheServerRefusesGivesItsMessageAndAnotherGoesOn() throws Exception {
        MainActivity main = mainActivity();
        toStepTwo(main, "Ivy Zero", "0", "EURO");
        waitForToast("The amount must be a number above 0");
        main.onBackPressed();
        stepOne(main, "Ivy Zero", "30", "EURO"); // the rate for the refused amount has come first
        assertEquals("Fees : 1.50 AMERICAN DOLLAR", text(main, HOME, R.id.fees));
    }

    /** Back from step 2 before its fees and rate come, then the screen turns while the transfer goes. */
    @Test
    public void stepTwoAnswersThatComeAfterTheUserLeftIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitForScreen(main, HOME, HomeFragment.class);
        toStepTwo(main, "Joe Quick", "10", "EURO");
        main.onBackPressed();
        stepOne(main, "Joe Quick", "10", "EURO");
        pickReceipt(main, HOME);
        click(main, HOME, R.id.upload);
        turnBeforeTheAnswer(controller);
        waitForScreen(controller.get(), HOME, HomeFragment.class);
    }

    @Test
    public void goesBackToStepOneFilledInAndOnWithTheChange() throws Exception {
        MainActivity main = mainActivity();
        stepOne(main, "Bob Mulenga", "100", "BRITISH POUND");
        click(main, HOME, R.id.back);
        waitForScreen(main, HOME, HomeBackFragment.class);
        assertEquals("Bob Mulenga", text(main, HOME, R.id.toName));
        assertEquals("100", text(main, HOME, R.id.toAmount));
        assertEquals("MTN MOBILE MONEY", selected(main, HOME, R.id.toService));
        assertEquals("BRITISH POUND", selected(main, HOME, R.id.frCurrency));

        type(main, HOME, R.id.toAmount, "200");
        click(main, HOME, R.id.send2);
        waitForScreen(main, HOME, HomeFragmentSendTwo.class);
        waitFor(() -> text(main, HOME, R.id.amnt2).startsWith("Total amount to submit"));
        assertEquals("Amount : 200 US DOLLAR", text(main, HOME, R.id.amnt1));
        assertEquals("Fees : 10.00 AMERICAN DOLLAR", text(main, HOME, R.id.fees));
    }

    @Test
    public void savesADraftAndListsIt() throws Exception {
        MainActivity main = mainActivity();
        stepOne(main, "Cathy Draft", "20", "AMERICAN DOLLAR");
        click(main, HOME, R.id.saveDraft);
        waitForToast("Draft saved Successfully!");
        waitForScreen(main, HOME, HomeFragment.class);

        navigate(main, R.id.nav_drafts);
        waitForScreen(main, HOME, DraftsFragment.class);
        assertEquals("1) Cathy Draft;", listed(main, HOME, R.id.draftView));
    }

    @Test
    public void sendsAnOpenedDraftWithAReceipt() throws Exception {
        assertEquals("OK", post(SEND + "draft", "uid", String.valueOf(uid), "toname", "Dora Draft",
                "toservice", "ORANGE MONEY", "tonumber", "0955000111", "toamount", "40", "dbfee", "2.00",
                "frcurrency", "EURO", "tocurrency", "AMERICAN DOLLAR", "dbrate", "0.92").getString("message"));
        MainActivity main = mainActivity();
        navigate(main, R.id.nav_drafts);
        waitForScreen(main, HOME, DraftsFragment.class);
        open(main, HOME, R.id.draftView, 0);

        waitForScreen(main, HOME, DraftReadFragment.class);
        assertEquals("Sub total : 42.0 EURO", text(main, HOME, R.id.tot1));
        assertEquals("Total amount to submit: " + (0.92f * 42.0f) + " AMERICAN DOLLAR", text(main, HOME, R.id.amnt2));
        assertTrue(text(main, HOME, R.id.status).startsWith("Status: Click or Tap on the receipt frame"));
        pickReceipt(main, HOME);
        click(main, HOME, R.id.upload);
        waitForToast("Transaction successful");
        assertEquals("1) Dora Draft;", listed(main, LIST, R.id.sentView));

        navigate(main, R.id.nav_drafts);
        waitForScreen(main, HOME, NoDataFragment.class);
    }

    @Test
    public void switchesBetweenReceivedAndSentTransactions() throws Exception {
        send(uid, "Fred Friend", "0955777777");
        TransactionsActivity transactions = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        navigate(transactions, R.id.sent_list);
        waitForScreen(transactions, LIST, TransactionsSentFragment.class);
        assertEquals("1) Fred Friend;", listed(transactions, LIST, R.id.sentView));

        int other = register("Ella Other", "0966999999", "ella" + users + "@mail.example", "pw").getInt("uid");
        send(other, "Sender " + users, phone);
        navigate(transactions, R.id.received_list);
        waitForScreen(transactions, LIST, TransactionsReceivedFragment.class);
        assertEquals("1) Sender " + users + ";", listed(transactions, LIST, R.id.receivedView));

        navigate(transactions, R.id.nav_home);
        assertEquals(MainActivity.class.getName(), shadowOf(transactions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void opensATransactionAndItsReceipt() throws Exception {
        send(uid, "Gina Paid", "0955888888");
        TransactionsActivity transactions = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        navigate(transactions, R.id.sent_list);
        waitForScreen(transactions, LIST, TransactionsSentFragment.class);
        open(transactions, LIST, R.id.sentView, 0);

        waitForScreen(transactions, LIST, TransactionReadFragment.class);
        assertEquals("Sub total : 52.5 AMERICAN DOLLAR", text(transactions, LIST, R.id.tot1));
        assertEquals("Total amount submitted: 52.5 AMERICAN DOLLAR", text(transactions, LIST, R.id.amnt2));
        assertEquals("Status: Pending", text(transactions, LIST, R.id.status));
        waitFor(() -> receiptShown(transactions, LIST) != null);
        assertEquals(40, receiptShown(transactions, LIST).getWidth());

        click(transactions, LIST, R.id.proof);
        waitForScreen(transactions, LIST, ReceiptViewFragment.class);
        waitFor(() -> receiptShown(transactions, LIST) != null);
        assertEquals(40, receiptShown(transactions, LIST).getWidth());
        click(transactions, LIST, R.id.proof);
        waitForScreen(transactions, LIST, TransactionReadFragment.class);
    }

    @Test
    public void anEmptyListShowsNoData() throws Exception {
        MainActivity main = mainActivity();
        navigate(main, R.id.nav_drafts);
        waitForScreen(main, HOME, NoDataFragment.class);
    }

    /** A failed fetch that answers after the user left the app, or after the screen turned. */
    @Test
    public void aFailedFetchAfterTheAppWasLeftOrTheScreenTurned() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        navigate(main.get(), R.id.nav_drafts);
        leaveBeforeTheAnswer(main);
        waitForScreen(main.get(), HOME, NoDataFragment.class);

        ActivityController<TransactionsActivity> transactions = Robolectric.buildActivity(TransactionsActivity.class).setup();
        waitForScreen(transactions.get(), LIST, NoDataFragment.class);
        navigate(transactions.get(), R.id.sent_list);
        turnBeforeTheAnswer(transactions);
        waitForScreen(transactions.get(), LIST, NoDataFragment.class);
    }

    /** A list with nothing in it has no row to show. */
    @Test
    public void emptyListsHaveNoRows() {
        assertEquals(0, new CustomTransactionsList(new DraftsFragment(), new ArrayList<>()).getCount());
        assertEquals(0, new CustomTransactionsSendList(new TransactionsSentFragment(), new ArrayList<>()).getCount());
        assertEquals(0, new CustomTransactionsReceivedList(new TransactionsReceivedFragment(), new ArrayList<>()).getCount());
        assertEquals(0, new CustomItemList(new NoticesFragment(), new ArrayList<>()).getCount());
    }

    @Test
    public void listsAndReadsTheNotices() throws Exception {
        MainActivity main = mainActivity();
        navigate(main, R.id.nav_notices);
        waitForScreen(main, HOME, NoticesFragment.class);
        assertEquals(3, answered(main, HOME, R.id.noticesView).getAdapter().getCount());
        open(main, HOME, R.id.noticesView, 1);

        waitForScreen(main, HOME, ReadNoticesFragment.class);
        assertEquals("2) Receipts are checked by hand", text(main, HOME, R.id.itmId));
        assertTrue(text(main, HOME, R.id.itmDesc).startsWith("A transfer stays Pending"));
    }
}
