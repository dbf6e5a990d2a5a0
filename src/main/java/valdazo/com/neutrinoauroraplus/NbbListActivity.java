/*
 * Browses and edits the saved NBB list held in DISTIData.nbbArray, one entry at a time. Slot 0
 * holds the disclaimer answer written by SplashActivity, and each NBB follows as three consecutive
 * strings: name, device ID and connectable text. Entries therefore start at index 1, 4, 7 and so
 * on. The name field, connectable switch and delete button edit the list in place and set
 * listModified, and onPause writes the whole list as JSON to the app's private file only when that
 * flag is set.
 */
package valdazo.com.neutrinoauroraplus;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.nio.charset.Charset;

public class NbbListActivity extends Activity {

    private static final String TAG = "NBB List";
    private EditText nbbNameEditText;
    private Button nextNBBbutton;
    private TextView listCount;
    private static int index, listSize, nbbCount;
    private Button deleteButton;
    private TextView deviceString;
    private Switch connectableSW;
    private boolean listModified = false;
    private boolean listEmpty = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nbb_list);

        // assign views
        nbbNameEditText = (EditText) findViewById(R.id.NBB_Name);
        nextNBBbutton = (Button) findViewById(R.id.NextButton);
        deleteButton = (Button) findViewById(R.id.DeleteButton);
        listCount = (TextView) findViewById(R.id.ListCount);
        deviceString = (TextView) findViewById(R.id.ID_String);
        connectableSW = (Switch) findViewById(R.id.ConnectableSW);

        // entry length listener
        nbbNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setNbbNameOnChange();
            }
        });

        // connectable listener
        connectableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (connectableSW.isChecked()) {
                    DISTIData.nbbArray.set(index+2,getResources().getString(R.string.connYES));
                } else {
                    DISTIData.nbbArray.set(index+2,getResources().getString(R.string.connNO));
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts at the first entry; calculateArray may reset index to 0 for an empty
        // list.
        index = 1;
        listModified = false;
        checkDelete();
        calculateArray();
        // setText fires the name watcher, which stores the shown name back and sets listModified
        // again after it was cleared above.
        setName();
        setID();
        setConnectable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listModified) {
            fileWrite();
            listModified = false;
        }
    }

    // get size and set index values
    private void calculateArray() {
        // count is entries divided by 3
        listSize = DISTIData.nbbArray.size();

        // Size 1 means only the disclaimer slot remains, so there are no entries. Sizes 2 and 3
        // match neither branch and leave the view unchanged.
        if (listSize == 1) {
            setEmptyList();
        } else {
            if (DISTIData.nbbArray.size() >= 4) {
                listEmpty = false;
                // Integer division leaves the disclaimer slot out of the count: a size of 7 gives
                // 7 / 3 = 2 entries.
                nbbCount = listSize / 3;

                if (DISTIData.nbbArray.size() == 4) {
                    nextNBBbutton.setClickable(false);
                    nextNBBbutton.setAlpha(.5f);
                }
                // The entry number comes from the start index: index 4 gives 4 / 3 + 1 = 2, shown
                // as "2 of 2" for size 7.
                listCount.setText(String.format("%s of %s", Integer.toString((index / 3) + 1), Integer.toString(nbbCount)));
            }

        }


    }

    private void setID() {
        if (!listEmpty)
            deviceString.setText(DISTIData.nbbArray.get(index + 1));
    }

    private void setName() {
        if (!listEmpty)
            nbbNameEditText.setText(DISTIData.nbbArray.get(index));
    }

    private void setConnectable() {
        if (!listEmpty)
            connectableSW.setChecked(DISTIData.nbbArray.get(index + 2).equals(getResources().getString(R.string.connYES)));
    }

    // check for text length, then update array
    private void setNbbNameOnChange() {
        String name;

        if (!listEmpty) {
            name = nbbNameEditText.getText().toString();
            // if text length greater than 21
            if(name.length() > 21) {
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Red));
            } else {
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Gold));
                DISTIData.nbbArray.set(index,nbbNameEditText.getText().toString());
            }

            listModified = true;
        }

    }

    // delete on click
    public void clickDelete(View view) {
        if (DISTIData.nbbArray.size() >= 4) {
            for (int i = 0; i < 3; i++) {
                // Removing at the same index three times drops the whole entry, because each
                // removal shifts the following items left.
                DISTIData.nbbArray.remove(index);
            }
            // If the deleted entry was the last one, index steps back to the new last entry: size
            // 10 at index 7 becomes size 7, so index becomes 4. Deleting the only entry keeps
            // index 1, and calculateArray then switches to the empty view.
            if (index >= DISTIData.nbbArray.size()) {
                if (index >= 4) {
                    // roll back to the previous entry
                    index = DISTIData.nbbArray.size() - 3;
                }
            }
            listModified = true;
            calculateArray();
            if (nbbCount >= 1) {
                setName();
                setID();
                setConnectable();
            }
        }
    }

    // next NBB button on click
    public void clickNextNBB(View view) {
        // Wraps around after the last entry: with size 7, index 4 + 3 = 7 reaches the size, so
        // index returns to 1.
        if ((index + 3) >= listSize) {
            index = 1;  // reset to first entry
        } else {
            index = index + 3;  // increase index for next entry
        }
        calculateArray();
        checkDelete();
        setID();
        setName();
        setConnectable();
    }

    // disable delete button while BLE is ready and the list is not empty
    private void checkDelete() {
        // Delete is enabled when BLE is not ready or listEmpty is true; listEmpty holds the value
        // from the most recent calculateArray call.
        if (!DISTIData.isBleReadyFlag() || listEmpty) {
            deleteButton.setClickable(true);
            deleteButton.setAlpha(1.0f);
        } else {
            deleteButton.setClickable(false);
            deleteButton.setAlpha(.5f);

        }
    }

    // set empty list custom values
    private void setEmptyList() {
        // Set first so that the setText on the name field below reaches the watcher with listEmpty
        // already true and does not write into the list.
        listEmpty = true;
        index = 0;
        nbbCount = 0;
        listCount.setText(getResources().getString(R.string.emptyList));
        deviceString.setText(getResources().getString(R.string.emptyList));
        nbbNameEditText.setText(getResources().getString(R.string.emptyList));
        nextNBBbutton.setClickable(false);
        nextNBBbutton.setAlpha(.5f);
        deleteButton.setClickable(false);
        deleteButton.setAlpha(.5f);
        connectableSW.setClickable(false);

    }

    private void fileWrite(){
        if (DISTIData.nbbArray != null) {
            try {

                // Gson writes the list as a JSON array of strings, the format SplashActivity
                // parses when it reads this file back.
                String fString = new Gson().toJson(DISTIData.nbbArray);

                // MODE_PRIVATE replaces the whole file. Any exception is only printed, and onPause
                // clears listModified regardless.
                FileOutputStream fOut = openFileOutput(DISTIData.fileName,MODE_PRIVATE); // private access
                fOut.write(fString.getBytes(Charset.forName("UTF-8")));
                fOut.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

}
