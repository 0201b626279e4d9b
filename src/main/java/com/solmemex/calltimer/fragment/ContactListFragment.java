/*
 * Base class for contact pickers: it obtains READ_CONTACTS, has LoaderService load the contacts,
 * and shows them with the preselection a subclass supplies. loadContacts either requests the
 * permission under request code 121 or starts the service with a PendingIntent made by
 * createPendingResult, whose result goes to the host activity's onActivityResult. Permission
 * answers and loader results only store data and set pendingAction. onResume then performs the
 * recorded step once and resets it, so the UI is changed only while resumed.
 */
package com.solmemex.calltimer.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ListFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.solmemex.calltimer.R;
import com.solmemex.calltimer.adapters.ContactAdapter;
import com.solmemex.calltimer.model.CheckableEntry;
import com.solmemex.calltimer.model.Extras;
import com.solmemex.calltimer.model.MessageListener;
import com.solmemex.calltimer.model.RunnableAction;
import com.solmemex.calltimer.services.LoaderService;
import com.solmemex.calltimer.util.DialogHelper;

import java.util.ArrayList;

public abstract class ContactListFragment extends ListFragment
    {
    //0: none, 1: load contacts, 2: show permission rationale, 3: show contacts
    protected int pendingAction = 0;

    //host activity, notified through onMessage
    protected MessageListener listener;

    /**
     * Set in onLoaderResult and handed to the adapter in showContacts; null until a result
     * arrives.
     */
    private ArrayList<CheckableEntry> contacts;


    /**
     * The first action asks for the permission again, only on API 16 and later. The second sends
     * the host the runtime class name, the same message ContactFilterFragment sends after saving.
     */
    private void showContactsPermissionRationale()
        {
        DialogHelper.showDialog(getActivity(), getString(R.string.read_contact_permission), getString(R.string.read_contact_permission_reason), getString(R.string.all_retry), getString(R.string.all_i_am_sure), "", new RunnableAction()
        {
        @Override
        public void run()
            {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                FragmentCompat.requestPermissions(ContactListFragment.this, new String[]{Manifest.permission.READ_CONTACTS}, 121);
                }
            }
        }, new RunnableAction()
        {
        @Override
        public void run()
            {
            if (listener != null)
                listener.onMessage(ContactListFragment.this.getClass().getName());
            }
        }, null);

        }





    /**
     * When the permission is missing, the rationale is shown only if the platform reports that it
     * should be, typically after an earlier denial; otherwise the system prompt is requested
     * directly, and its answer arrives in onRequestPermissionsResult.
     */
    protected void loadContacts()
        {
        int permissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
        if (permissionResult != PackageManager.PERMISSION_GRANTED)
            {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS))
                {
                showContactsPermissionRationale();
                }
            else
                {
                FragmentCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 121);
                }
            }
        else
            {
            if (getView() != null)
                getView().findViewById(R.id.fl_progress).setVisibility(View.VISIBLE);
            // Request code 1 comes back through the host's onActivityResult; the service receives
            // the PendingIntent under "pending_result" so it can send its result through it.
            PendingIntent pendingResult = getActivity().createPendingResult(
                    1, new Intent(), 0);
            Intent i = new Intent(getActivity().getApplicationContext(), LoaderService.class);
            i.putExtra("pending_result", pendingResult);
            getActivity().startService(i);
            }
        }

    /**
     * Any result other than success leaves an empty list, so showContacts still builds an adapter;
     * the display itself waits for onResume through pendingAction 3.
     */
    public void onLoaderResult(Intent intent)
        {
        pendingAction = 3;
        if (intent.getStringExtra(Extras.resultKey).equals(Extras.successKey))
            {
            contacts = (ArrayList<CheckableEntry>) intent.getSerializableExtra("contacts");
            }
        else
            {
            contacts = new ArrayList<CheckableEntry>();
            }
        }

    /**
     * Touches the view, so it is called from onResume; the subclass's checked entries are applied
     * only after the adapter is set.
     */
    protected void showContacts()
        {
        getView().findViewById(R.id.fl_progress).setVisibility(View.GONE);
        ContactAdapter adapter = new ContactAdapter(getActivity(), R.layout.contact_list_item, contacts);
        getListView().setAdapter(adapter);
        adapter.selectContacts(getCheckedContacts());
        }

    //implemented by subclasses; returns the contacts to preselect
    abstract ArrayList<CheckableEntry> getCheckedContacts();


    @Override
    public void onAttach(Activity activity)
        {
        super.onAttach(activity);
        // Attaching fails at once unless the host implements MessageListener.
        if (activity instanceof MessageListener)
            {
            listener =(MessageListener) activity;
            }
        else
            {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
            }
        }

    /**
     * On API 23 and later the platform calls this overload, and Fragment's own version then
     * forwards to onAttach(Activity) for an activity host, so both checks can run with the same
     * result.
     */
    @Override
    @TargetApi (Build.VERSION_CODES.M)
    public void onAttach(Context context)
        {
        super.onAttach(context);
        if (context instanceof MessageListener)
            {
            listener =(MessageListener) context;
            }
        else
            {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
            }
        }

    @Override
    public void onDetach()
        {
        super.onDetach();
        // Later notifications check for null, so they are skipped once detached.
        listener = null;
        }

    @Override
    @TargetApi (Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[]permissions, int[] grantResults)
        {
        switch (requestCode)
            {
            case 121:
            {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // brings the rationale back on the next resume.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                pendingAction = 1;
            else
                pendingAction = 2;
            return;
            }
        }
        }

    @Override
    public void onResume()
        {
        super.onResume();
        // Example: a granted permission sets 1, and this resume calls loadContacts. The loader
        // result then sets 3, and a later resume shows the list. The reset below keeps each step
        // from repeating.
        if (pendingAction != 0)
            {
            if (pendingAction == 1)
                loadContacts();
            else if (pendingAction == 2)
                showContactsPermissionRationale();
            else if (pendingAction == 3)
                showContacts();
            pendingAction = 0;
            }
        }
    }
