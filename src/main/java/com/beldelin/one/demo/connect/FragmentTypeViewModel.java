/*
 * Keeps an observable integer mode; change2Read publishes the fixed value 21 and change publishes
 * any caller value.
 */
package com.beldelin.one.demo.connect;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class FragmentTypeViewModel extends ViewModel {

    MutableLiveData<Integer> mode = new MutableLiveData<>();

    public void change2Read() {
        mode.setValue(21);
    }


    public void change(int type) {
        mode.setValue(type);
    }

}
