/*
 * Shows the user's escalation contacts in two lists: a local list that can be reordered by
 * dragging and have items deleted, and a global list. onCreate fetches the local contacts, caches
 * them as JSON under the "MyObject" preference and binds them. The global list is requested only
 * after that fetch succeeds. Reorders and deletes come back through the adapter callbacks, which
 * compare against or reload from that cached JSON around their server calls. The local, global and
 * delete requests are keyed by the "L_INDEX" preference, and "escalation_status" set to "0" hides
 * the add button and leaves the list without an attached ItemTouchHelper.
 */
package com.torlaVik.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torlaVik.R;
import com.torlaVik.Util.GlobalConstants;
import com.torlaVik.Util.Session;
import com.torlaVik.adapter.GlobalUserRecyclerViewAdapter;
import com.torlaVik.adapter.LocalUserRecyclerViewAdapter;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.escalationModule.SwipeAndDragHelper;
import com.torlaVik.interfaces.OnBackPressDataChange;
import com.torlaVik.model.UserEscalationModel.UserData;
import com.torlaVik.model.UserEscalationModel.UserEscalationFinalResponse;
import com.torlaVik.model.escalation.AddUserEscalationResponse;
import com.torlaVik.model.escalation.Datum;
import com.torlaVik.model.escalation.UserEscalation;
import com.torlaVik.networking.WebRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EscalationActivity extends OrbisActivity implements OnBackPressDataChange, LocalUserRecyclerViewAdapter.OnItemClickListener {

    private ImageView ivBack, ivBackProgress;
    /**
     * Last successful local-contacts response; onItemDelete rebinds from it when the delete status
     * is not empty.
     */
    private UserEscalationFinalResponse userEscalationFinalResponse;
    Call<UserEscalationFinalResponse> localContactCall;
    GlobalUserRecyclerViewAdapter globalAdapter;
    Call<AddUserEscalationResponse> priorityCall;
    Call<AddUserEscalationResponse> deleteCall;
    RecyclerView localRecyclerView, globalRecyclerView;
    ItemTouchHelper touchHelper;
    private LinearLayout rlPreApiload;
    /**
     * Holds the "L_INDEX" preference, re-read just before each request that sends it.
     */
    private String indexStatus = "";
    WebRequest webRequest;
    private TextView txtAddNewContact, txtNodata;
    /**
     * Static, so every instance shares it; onDragCompleteListener overwrites it twice per drag,
     * first with the cached order and then with the saved new order.
     */
    public static List<UserData> oldList = new ArrayList<>();
    private UserEscalation userEscalationModel;
    Call<UserEscalation> globalContactCall;
    /**
     * Set when a delete starts. While it is true, getLocalContactApi skips showing the full-screen
     * loader, and a successful local fetch clears it again.
     */
    private boolean byDelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escalation);
        databaseHelper = new DatabaseHelper(this);
        new Session(this);
        // Registers this activity with Session as its back-press listener; backPressClick then
        // finishes it.
        Session.setOnBackPressDataChange(this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

        localRecyclerView = findViewById(R.id.recyclerViewLocalContacts);
        globalRecyclerView = findViewById(R.id.recyclerViewGlobalContacts);
        rlPreApiload = findViewById(R.id.rlPreApiload);
        ivBack = findViewById(R.id.ivBack);
        ivBackProgress = findViewById(R.id.ivBackProgress);
        txtNodata = findViewById(R.id.txtNodata);
        txtAddNewContact = findViewById(R.id.txtAddNewContact);

        // This icon and ivBack below run identical handlers.
        ivBackProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate2();
                DashboardActivity.onbackPressForFingerPrint = true;
                finish();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrate2();
                DashboardActivity.onbackPressForFingerPrint = true;
                finish();
            }
        });
        txtAddNewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EscalationActivity.this, AddEscalationActivity.class));
            }
        });
        // A missing preference reads as "" and so shows the button; only "0" hides it, and
        // setRecyclerViewLocalEscalation applies the same check to dragging.
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            txtAddNewContact.setVisibility(View.GONE);
        } else {
            txtAddNewContact.setVisibility(View.VISIBLE);
        }
        // Starts the load chain; getGlobalContactApi is called only from the success path of this
        // request.
        getLocalContactApi();

    }

    /**
     * Sends the new order together with the "GroupId" preference, which getLocalContactApi sets to
     * "1" on each successful fetch. The progress dialog closes on success, error status and
     * failure alike, and only a successful reply shows the server's message.
     */
    private void apiChangePriorityApi(List<String> priorityList) {
        webRequest = WebRequest.getSingleton(this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);

        priorityCall = WebRequest.apiInterface.updateEscalationPositionDetail(priorityList, new Session(this).getPrefrences("GroupId", "").toString());
        showProgressDialog(this, "Updating Priority...");
        priorityCall.enqueue(new Callback<AddUserEscalationResponse>() {
            @Override
            public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {
                rlPreApiload.setVisibility(View.GONE);
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    AddUserEscalationResponse addDataModel = response.body();
                    showBlackBackgroundToast(addDataModel.getMsg());

                } else {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Builds a new adapter on every call, so rebinding after a delete replaces the previous one.
     * With status "0" no ItemTouchHelper is attached to the RecyclerView.
     */
    private void setRecyclerViewLocalEscalation(List<UserData> localDBItems) {
        LocalUserRecyclerViewAdapter myAdapter;
        if (preferences.getString("escalation_status", "").equalsIgnoreCase("0")) {
            localRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            myAdapter = new LocalUserRecyclerViewAdapter();
            myAdapter.setTouchHelper(touchHelper);
            localRecyclerView.setAdapter(myAdapter);

        } else {
            localRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            myAdapter = new LocalUserRecyclerViewAdapter();
            SwipeAndDragHelper swipeAndDragHelper = new SwipeAndDragHelper(myAdapter, this);
            // This local variable is separate from the field of the same name; it is the one
            // attached to the list below.
            ItemTouchHelper touchHelper = new ItemTouchHelper(swipeAndDragHelper);
            myAdapter.setTouchHelper(touchHelper);
            localRecyclerView.setAdapter(myAdapter);
            touchHelper.attachToRecyclerView(localRecyclerView);
        }
        myAdapter.setUserList(localDBItems, this, this);
    }


    @Override
    public void backPressClick() {
        finish();
    }

    /**
     * Called after a drag with the list in its new order. The cached order is read from "MyObject"
     * and compared by contact identifier only. The new order is then saved back, and one
     * "name,L_INDEX,identifier" entry is built per row. For example, cached A,B,C and dragged
     * B,A,C differ, so the priority request is sent; dropping a row back where it was gives equal
     * lists and no request.
     */
    @Override
    public void onDragCompleteListener(List<UserData> userList) {
        Gson gson = new Gson();
        String json = preferences.getString("MyObject", "");
        Type type = new TypeToken<List<UserData>>() {
        }.getType();
        oldList = gson.fromJson(json, type);
        List<String> cachedIds = new ArrayList<>();

        List<String> draggedIds = new ArrayList<>();

        for (int i = 0; i < oldList.size(); i++) {
            cachedIds.add(oldList.get(i).getCustomerContactIdentifier());
        }
        for (int i = 0; i < userList.size(); i++) {
            draggedIds.add(userList.get(i).getCustomerContactIdentifier());
        }
        boolean sameOrder = cachedIds.equals(draggedIds);

        // Store the dragged order
        Gson gson1 = new Gson();
        String json1 = gson1.toJson(userList);
        SharedPreferences sharedPreferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        prefsEditor.putString("MyObject", json1);
        // commit writes synchronously, so the read just below already returns the new order.
        prefsEditor.commit();
        Gson gson2 = new Gson();
        String json2 = sharedPreferences.getString("MyObject", "");
        Type type1 = new TypeToken<List<UserData>>() {
        }.getType();
        oldList = gson2.fromJson(json2, type1);
        List<String> prioritySend = new ArrayList<>();
        for (int i = 0; i < userList.size(); i++) {
            // With name "Ann", L_INDEX "3" and identifier "C7", this entry is "Ann,3,C7".
            prioritySend.add(userList.get(i).getName() + "," +
                    (sharedPreferences.getString("L_INDEX", "") + "," +
                            userList.get(i).getCustomerContactIdentifier()));
        }
        // sameOrder was computed before the cache was overwritten, so it still reflects the order
        // before the drag.
        if (!sameOrder) {
            apiChangePriorityApi(prioritySend);
        }

    }

    /**
     * Opens the editor with the tapped contact's fields as extras; these keys must match the ones
     * EditEscalationActivity reads.
     */
    @Override
    public void onItemClick(UserData userList) {
        startActivity(new Intent(EscalationActivity.this, EditEscalationActivity.class)
                .putExtra("Name", userList.getName())
                .putExtra("number", userList.getMobileNumber())
                .putExtra("Identifier", userList.getCustomerContactIdentifier())
                .putExtra("email", userList.getEmailAddress())
                .putExtra("homeNumber", userList.getPhoneNumber())
                .putExtra("officeNo", userList.getWorkNumber())

        );
    }

    /**
     * An empty status deletes the contact on the server and then rebinds from the cached
     * "MyObject" list. Any other status skips the server and rebinds from the last fetched
     * response.
     */
    @Override
    public void onItemDelete(int pos, String customerContactIdentifier, String status) {
        if (status.equalsIgnoreCase("")) {
            byDelete = true;
            webRequest = WebRequest.getSingleton(this);
            preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
            indexStatus = preferences.getString("L_INDEX", "");
            deleteCall = WebRequest.apiInterface.deleteEscalationContact(indexStatus, customerContactIdentifier);
            showProgressDialog(this, "Deleting...");
            deleteCall.enqueue(new Callback<AddUserEscalationResponse>() {
                @Override
                public void onFailure(Call<AddUserEscalationResponse> call, Throwable t) {
                    dismissProgressDialog();
                    t.printStackTrace();
                }

                @Override
                public void onResponse(Call<AddUserEscalationResponse> call, Response<AddUserEscalationResponse> response) {
                    rlPreApiload.setVisibility(View.GONE);
                    if (response.isSuccessful()) {
                        dismissProgressDialog();
                        AddUserEscalationResponse addResponse = response.body();
                        Gson gson = new Gson();
                        String json = preferences.getString("MyObject", "");
                        Type type = new TypeToken<List<UserData>>() {
                        }.getType();
                        List<UserData> myList = gson.fromJson(json, type);
                        // An empty cached list replaces the RecyclerView with the no-data text
                        // instead of binding an empty adapter.
                        if (myList.size() == 0) {
                            localRecyclerView.setVisibility(View.GONE);
                            txtNodata.setVisibility(View.VISIBLE);
                        } else {
                            setRecyclerViewLocalEscalation(myList);
                        }
                    } else {
                        dismissProgressDialog();
                    }
                }
            });
        } else {
            setRecyclerViewLocalEscalation(userEscalationFinalResponse.getData());
        }

    }

    /**
     * Fetches the local contacts. On success it clears byDelete, sets "GroupId" to "1", caches and
     * binds a non-empty list or shows the no-data text, and then requests the global list. A
     * failure shows a network dialog and ends the chain; an error status only dismisses the dialog
     * and leaves the loader as it was.
     */
    public void getLocalContactApi() {
        if (byDelete == false) {
            rlPreApiload.setVisibility(View.VISIBLE);
        }

        webRequest = WebRequest.getSingleton(this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        indexStatus = preferences.getString("L_INDEX", "");

        localContactCall = WebRequest.apiInterface.getUserEscaltion(indexStatus);
        localContactCall.enqueue(new Callback<UserEscalationFinalResponse>() {
            @Override
            public void onFailure(Call<UserEscalationFinalResponse> call, Throwable t) {
                dismissProgressDialog();
                rlPreApiload.setVisibility(View.GONE);
                showBuilder(EscalationActivity.this, "Network Error", "Please Connect to the Internet");
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<UserEscalationFinalResponse> call, Response<UserEscalationFinalResponse> response) {
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    byDelete = false;
                    rlPreApiload.setVisibility(View.GONE);
                    userEscalationFinalResponse = response.body();
                    new Session(EscalationActivity.this).setPrefrences("GroupId", "1");
                    if (userEscalationFinalResponse.getData().size() > 0) {
                        localRecyclerView.setVisibility(View.VISIBLE);
                        txtNodata.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        // The cache is written only for a non-empty reply, so an empty reply
                        // leaves the previous "MyObject" value in place for later drags and
                        // deletes.
                        String json = gson.toJson(userEscalationFinalResponse.getData());
                        SharedPreferences sharedPreferences = getSharedPreferences(GlobalConstants.PREF_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                        prefsEditor.putString("MyObject", json);
                        prefsEditor.commit();
                        setRecyclerViewLocalEscalation(userEscalationFinalResponse.getData());
                    } else {
                        localRecyclerView.setVisibility(View.GONE);
                        txtNodata.setVisibility(View.VISIBLE);
                    }
                    getGlobalContactApi();

                } else {
                    dismissProgressDialog();
                }
            }
        });


    }

    @Override
    public void onBackPressed() {
        // All three exit paths set this flag and call vibrate2() before leaving.
        DashboardActivity.onbackPressForFingerPrint = true;
        vibrate2();
        super.onBackPressed();
    }


    /**
     * Requests the global contacts. An adapter is set only when the reply has rows, so an empty
     * reply leaves the list showing whatever it had before.
     */
    public void getGlobalContactApi() {
        webRequest = WebRequest.getSingleton(this);
        preferences = getSharedPreferences(GlobalConstants.PREF_NAME, Context.MODE_PRIVATE);
        indexStatus = preferences.getString("L_INDEX", "");

        globalContactCall = WebRequest.apiInterface.getGlobalEscalationEscalation(indexStatus);
        globalContactCall.enqueue(new Callback<UserEscalation>() {
            @Override
            public void onFailure(Call<UserEscalation> call, Throwable t) {
                dismissProgressDialog();
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<UserEscalation> call, Response<UserEscalation> response) {
                rlPreApiload.setVisibility(View.GONE);
                dismissProgressDialog();
                if (response.isSuccessful()) {
                    userEscalationModel = response.body();

                    if (userEscalationModel.getData().size() > 0) {
                        List<Datum> userDataModels = userEscalationModel.getData();
                        globalAdapter = new GlobalUserRecyclerViewAdapter(userDataModels);
                        globalRecyclerView.setAdapter(globalAdapter);
                    }
                } else {
                    dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Only calls the superclass; nothing is reloaded here, so returning from the add or edit
     * screens keeps the lists as they were.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
