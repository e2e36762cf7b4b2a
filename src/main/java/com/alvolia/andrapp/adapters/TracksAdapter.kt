/*
 * Shows a list of tracks as chapter cards, each row giving the track number, the name and the
 * duration formatted by SecondsToTime.
 */
package com.alvolia.andrapp.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvolia.andrapp.R
import com.alvolia.andrapp.objects.books.Track
import com.alvolia.andrapp.utils.SecondsToTime

import java.util.ArrayList

/**
 * Keeps the list it was given and reads it on every call, so changes to that list appear only
 * after the caller notifies the adapter.
 */
class TracksAdapter(private val tracks: ArrayList<Track>)
    : RecyclerView.Adapter<TracksAdapter.TrackViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.chapter_card_view, parent, false)
        return TrackViewHolder(v)
    }

    override fun getItemCount(): Int {
        return tracks.size
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val track: Track = tracks[position]
        holder.trackNum.text = track.number.toString()
        holder.trackTitle.text = track.name
        // The stored duration is passed to SecondsToTime.secsToTime, and the string it returns is
        // shown.
        holder.trackDuration.text = SecondsToTime.secsToTime(track.duration)
    }

    /**
     * Looks up the three text views once per inflated card, so binding does not repeat the
     * findViewById calls.
     */
    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var trackNum: TextView = itemView.findViewById(R.id.chapter_list_num)
        var trackTitle: TextView = itemView.findViewById(R.id.chapter_list_title)
        var trackDuration: TextView = itemView.findViewById(R.id.chapter_list_duration)
    }


}
