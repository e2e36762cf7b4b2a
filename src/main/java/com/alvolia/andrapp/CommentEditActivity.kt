/*
 * Lets the user rewrite an existing comment, identified by the "comment_id" extra. onCreate loads
 * the comment's text through CommentsApi on a background task and fills the EditText. The apply
 * menu item sends the edited text back through the same api, opens CommentsActivity for the item
 * the comment belongs to, and closes this screen. comment_id and both lateinit fields are set in
 * onCreate, and onOptionsItemSelected relies on them.
 */
package com.alvolia.andrapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.alvolia.andrapp.api.CommentsApi
import com.alvolia.andrapp.utils.SystemAlvoliaOpts
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class CommentEditActivity : AppCompatActivity() {

    lateinit var commentsApi : CommentsApi;
    lateinit var editCommentView: EditText;
    /**
     * Zero means no id was passed, because it is the default used when reading the extra.
     */
    var comment_id : Long = 0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this);
        setContentView(R.layout.activity_comment_edit)
        comment_id  = intent.getLongExtra("comment_id",0);
        // A missing or zero id sends the user back instead of loading a comment.
        if(comment_id == 0.toLong())
            this.onBackPressed()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar));
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)
        commentsApi = CommentsApi(this);
        editCommentView = findViewById(R.id.comment_content);

        // The fetch runs off the main thread and only the uiThread block touches views. A null
        // result counts as failure: a toast is shown and the editor stays empty.
        doAsync {
            val comment = commentsApi.get(comment_id)
            uiThread {
                if (comment == null) {
                    val toast = Toast.makeText(
                        this@CommentEditActivity,
                        R.string.wrong_try_later,
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                    return@uiThread
                }
                editCommentView.setText(comment.comment);
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed();
        return true;
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.comments_menu, menu);
        // The shared comments menu is reused, and the apply item is made visible here so that this
        // screen shows it.
        menu.findItem(R.id.comment_apply_edit).isVisible = true;
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.comment_apply_edit)
        {
            doAsync {
                // edit returns the updated comment or null. On success, its comment_to and
                // comment_type_slug become the "book_id" and "type" extras that tell
                // CommentsActivity which list to open.
                val comment = commentsApi.edit(comment_id,editCommentView.text.toString())
                uiThread {
                    if (comment == null) {
                        val toast =
                            Toast.makeText(
                                this@CommentEditActivity,
                                R.string.wrong_try_later,
                                Toast.LENGTH_SHORT
                            )
                        toast.show()
                        return@uiThread
                    }
                    startActivity(
                        Intent(
                            this@CommentEditActivity,
                            CommentsActivity::class.java
                        ).also {
                            it.putExtra("book_id", comment.comment_to);
                            it.putExtra("type", comment.comment_type_slug);
                        }
                    );
                    // Finishing removes the editor, so pressing back from the list does not return
                    // to it.
                    finish();
                }
            }
        }

        // The super call's result is returned for every item, including apply.
        return super.onOptionsItemSelected(item)
    }


}
