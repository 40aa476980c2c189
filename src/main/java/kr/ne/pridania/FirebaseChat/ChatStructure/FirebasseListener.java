/*
 * Holds a Firebase reference together with a ValueEventListener, so both are kept in one object.
 */
package kr.ne.pridania.FirebaseChat.ChatStructure;

import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;

public class FirebasseListener {
    public Firebase refFirebase;
    public ValueEventListener valueEventListener; // Firebase를 들고 있을 리스너
}
