/* Stand-in for rxfirebase2 (not served): the database's value events as RxJava streams. */
package durdinapps.rxfirebase2;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Maybe;

/**
 * Errors reach subscribers as the DatabaseException from toException(), where rxfirebase2 wraps
 * the DatabaseError in its own RxFirebaseDataException.
 */
public class RxFirebaseDatabase {

    /** One read: the snapshot, or nothing when the location holds no value. */
    public static Maybe<DataSnapshot> observeSingleValueEvent(DatabaseReference ref) {
        return Maybe.create(emitter -> ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    emitter.onSuccess(snapshot);
                } else {
                    emitter.onComplete();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                emitter.onError(error.toException());
            }
        }));
    }

    /** Every value of the location, a missing one included, until unsubscribed. */
    public static Flowable<DataSnapshot> observeValueEvent(DatabaseReference ref) {
        return Flowable.create(emitter -> {
            ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    emitter.onNext(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.onError(error.toException());
                }
            });
            emitter.setCancellable(() -> ref.removeEventListener(listener));
        }, BackpressureStrategy.DROP);
    }
}
