/*
 * Stand-in for the RxActivityResult library (not served by the registries): written for this app
 * from its callers. It really starts the intent for a result through a headless fragment and emits
 * the result when it comes back.
 */
package rx_activity_result2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxActivityResult {
    static final String TAG = "RxActivityResult";

    public static <T extends Activity> Builder<T> on(T activity) {
        return new Builder<>(activity);
    }

    public static class Builder<T extends Activity> {
        private final T activity;

        Builder(T activity) {
            this.activity = activity;
        }

        /**
         * This stub starts the intent from a headless fragment it adds under TAG, with request
         * code 43, and needs no setup, unlike RxActivityResult, which first needs
         * RxActivityResult.register called with the Application.
         */
        public Observable<Result<T>> startIntent(Intent intent) {
            FragmentManager manager = activity.getFragmentManager();
            @SuppressWarnings("unchecked")
            ResultFragment<T> fragment = (ResultFragment<T>) manager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new ResultFragment<>();
                manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
                manager.executePendingTransactions();
            }
            fragment.target = activity;
            PublishSubject<Result<T>> subject = PublishSubject.create();
            fragment.pending = subject;
            fragment.startActivityForResult(intent, 43);
            return subject;
        }
    }

    public static class ResultFragment<T extends Activity> extends Fragment {
        T target;
        PublishSubject<Result<T>> pending;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            PublishSubject<Result<T>> subject = pending;
            pending = null;
            if (subject != null) {
                subject.onNext(new Result<>(target, resultCode, data));
                subject.onComplete();
            }
        }
    }
}
