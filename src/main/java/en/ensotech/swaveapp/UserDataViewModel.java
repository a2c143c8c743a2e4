/*
 * Exposes the Repository's user data LiveData to the UI and reports the user as authorized only
 * when that data currently holds a value with a non-null id.
 */
package en.ensotech.swaveapp;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import en.ensotech.swaveapp.RestApi.Incoming.UserData;

public class UserDataViewModel extends ViewModel {

    private LiveData<UserData> mData;

    public UserDataViewModel() {
        mData = Repository.getInstance().getUserData();
    }

    public boolean isAuthorized() {
        return mData != null && mData.getValue() != null && mData.getValue().getId() != null;
    }

    public LiveData<UserData> getData() {
        return mData;
    }
}
