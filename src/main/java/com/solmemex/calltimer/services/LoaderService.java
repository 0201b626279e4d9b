/*
 * Loads the device's phone contacts on a background worker and returns them to the caller through
 * a PendingIntent. onHandleIntent reads an int "type" extra and, for type 1, calls loadContacts.
 * loadContacts queries contact phone rows sorted by name, turns each row into a CheckableEntry and
 * drops a number that matches the one kept just before it. It then sends a result intent carrying
 * a success or warning key to the PendingIntent taken from the request's "pending_result" extra.
 */
package com.solmemex.calltimer.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.solmemex.calltimer.model.CheckableEntry;
import com.solmemex.calltimer.model.Extras;

import java.util.ArrayList;

/***
 * intent service in background to load Contacts
 *
 * communication with other components via pending intents
 */
public class LoaderService extends IntentService {

    /**
     * IntentService uses this name for its worker thread.
     */
    public LoaderService() {
        super(LoaderService.class.getName());
    }

    private void loadContacts(Intent intent){
        PendingIntent pendingResult = intent.getParcelableExtra("pending_result");
        Intent result = new Intent();

        ArrayList<CheckableEntry> entries = new ArrayList<>();

        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Limits the rows to contacts that have at least one phone number.
        String where = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER +"=1";
        // Only adjacent rows are compared for duplicates below, so this ordering decides which
        // repeats get dropped.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY+" COLLATE LOCALIZED ASC";
        ContentResolver cr = getApplicationContext().getContentResolver();
        // Get all phone numbers.
        Cursor phones = cr.query(contactUri,
                projection,
                where,
                null,
                sortOrder);
        try {
            if (phones != null && phones.moveToFirst()) {
                int indexPhone = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int indexName = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                do {
                    CheckableEntry ce = new CheckableEntry();
                    // A null number is stored as "0" so the later comparison always gets a string.
                    ce.description = phones.getString(indexPhone)==null ? "0" : phones.getString(indexPhone);
                    ce.name = phones.getString(indexName);
                    // skip consecutive duplicates of the same number
                    if (entries.size() == 0) {
                        entries.add(ce);
                    } else {
                        // PhoneNumberUtils.compare looks past formatting, so the same number
                        // written two ways counts as a repeat.
                        if (!PhoneNumberUtils.compare(entries.get(entries.size() - 1).description, ce.description)) {
                            entries.add(ce);
                        }
                    }
                } while (phones.moveToNext());
                // The "contacts" list is attached only on success; a null or empty cursor sends
                // the warning key with no list.
                result.putExtra(Extras.resultKey, Extras.successKey);
                result.putExtra("contacts",entries);
            }else{
                result.putExtra(Extras.resultKey, Extras.warningKey);
            }
            try {
                pendingResult.send(LoaderService.this, 0, result);
            } catch (PendingIntent.CanceledException exc) {
                exc.printStackTrace();
            }

        } finally {
            // The cursor is closed here even when reading or sending throws.
            if (phones!=null) {
                phones.close();
            }
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A request without "type" defaults to 1 and loads contacts; any other value does nothing.
        int type = intent.getIntExtra("type", 1);
        if(type == 1){
            loadContacts(intent);
        }

    }
}
