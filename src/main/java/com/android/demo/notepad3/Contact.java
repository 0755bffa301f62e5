/*
 * Collects one contact's e-mail addresses and mobile phone numbers into a single list by querying
 * two subdirectories of the contact's URI through a ContentResolver. The constructor does all the
 * querying, and it records where the e-mails end before the phone numbers are appended. Callers
 * then work by list position: they pick an entry with select, and isEmail and byEmail compare a
 * position against that boundary.
 */
package com.android.demo.notepad3;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Contact
{
    ContentResolver resolver;
    Uri uri;
    // e-mail addresses first, then mobile phone numbers
    List<String> methods;
    // count of leading e-mail entries in methods
    int emailNumber;
    /**
     * Index into methods of the chosen entry, or -1 when nothing is chosen.
     */
    int selected;

    public Contact(Uri uri, ContentResolver resolver)
    {
        this.resolver = resolver;
        this.uri = uri;

        methods = new ArrayList<String>();
        emailNumber = 0;
        selected = -1;

        Uri send_method_list_uri = Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY);

        String[] proj = { People.ContactMethods._ID,
                People.ContactMethods.KIND,
                People.ContactMethods.DATA };
        Cursor item = resolver.query(send_method_list_uri, proj, null, null, null);
        // A null cursor adds no e-mails, so emailNumber stays 0.
        if (item != null)
        {
            int kindColumn = item.getColumnIndex(People.ContactMethods.KIND);
            int dataColumn = item.getColumnIndex(People.ContactMethods.DATA);
    
            if (item.moveToFirst())
            {
                do 
                {
                    int kind = item.getInt(kindColumn);
                    String data = item.getString(dataColumn);
                    // Only e-mail kinds are kept; other kinds are only logged.
                    if (kind == Contacts.KIND_EMAIL)
                    	methods.add(data);

                    Log.i("#######", ""+kind+":"+data);
                }
                while (item.moveToNext());
            }

            item.close();
        }

        // Taken before phones are appended, so 2 e-mails and 1 mobile give indices 0–1 as e-mails
        // and index 2 as the phone.
        emailNumber = methods.size();

        Uri phone = Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY);
        Log.i("#######", phone.toString());
        String[] proj2 = {Contacts.People.Phones._ID, Contacts.People.Phones.TYPE, Contacts.People.Phones.NUMBER};
        Cursor item2 = resolver.query(phone, proj2, null, null, null);
        if (item2 != null)
        {
            int typeColumn = item2.getColumnIndex(Contacts.People.Phones.TYPE);
            int numberColumn = item2.getColumnIndex(Contacts.People.Phones.NUMBER);
    
            if (item2.moveToFirst())
            {
                do 
                {
                    int kind = item2.getInt(typeColumn);
                    // Non-mobile phone types are skipped.
                    if (kind == Contacts.People.Phones.TYPE_MOBILE)
                    {
                        String data = item2.getString(numberColumn);
                    	methods.add(data);
                    }
                }
                while (item2.moveToNext());
            }

            item2.close();
        }
    }

    public String[] methods()
    {
        // Array order matches list order, so positions line up with select and isEmail.
        return methods.toArray(new String[methods.size()]);
    }

    public boolean isEmail(int in)
    { 
    	return (in < emailNumber); 
    }

    public void select(int in)
    {
        // The index is stored unchecked; selectedMethod's get throws for an index past the end.
        selected = in;
    }

    public String selectedMethod()
    {
        if (selected >= 0)
            return methods.get(selected);
        else
            return null;
    }

    public boolean byEmail()
    {
        // With nothing selected, -1 is below any emailNumber, so this returns true.
        return (selected < emailNumber);
    }
}
