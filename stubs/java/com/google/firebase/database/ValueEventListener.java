// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database):
// hears the whole value of a reference or query, on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
