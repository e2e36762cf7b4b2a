/*
 * Lets the user narrow a book list by genre, author and reader, and keeps the choice in the
 * FilterBooks shared preferences. onCreate first reads any saved selection to fill the three
 * summary texts. It then loads all names from the three APIs on a background thread and, back on
 * the UI thread, builds a filterable multiple-choice dialog for each category. Each row tap
 * rebuilds that category's selection, saves its names and full-list indexes at once, and refreshes
 * the summary text, while typing in a dialog's filter box narrows the rows and rechecks them by
 * name. The apply menu item opens BasicActivity and closes this screen.
 */
package com.alvolia.andrapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.SparseBooleanArray
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.checkItem
import com.alvolia.andrapp.api.AuthorsApi
import com.alvolia.andrapp.api.GenresApi
import com.alvolia.andrapp.api.ReadersApi
import com.alvolia.andrapp.utils.SystemAlvoliaOpts

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FilterBooksActivity : AppCompatActivity() {

    /**
     * Names the user has chosen in each category. Each starts as the single all_text placeholder,
     * is replaced by the saved list when one exists, and is reassigned to a new list on every row
     * tap.
     */
    var selectedGenres: MutableList<String> = mutableListOf()
    var selectedAuthors: MutableList<String> = mutableListOf()
    var selectedReaders: MutableList<String> = mutableListOf()

    /**
     * Full name lists loaded from the APIs, which back the adapters. ArrayAdapter filtering shows
     * a subset from its own copy while these lists keep every name, so indexOf on them gives a
     * position in the full list.
     */
    val genresList: MutableList<String> = mutableListOf()
    val authorsList: MutableList<String> = mutableListOf()
    val readersList: MutableList<String> = mutableListOf()

    /**
     * Summary texts under each area, showing the current selection joined with ", ".
     */
    private lateinit var GenresText: TextView
    private lateinit var AuthorsText: TextView
    private lateinit var ReadersText: TextView

    private lateinit var genresApi: GenresApi
    private lateinit var authorsApi: AuthorsApi
    private lateinit var readersApi: ReadersApi

    /**
     * Adapters and dialogs are assigned only inside the uiThread block after loading. The area
     * click listeners that use them are set in that same block, so tapping an area before loading
     * ends does nothing.
     */
    private lateinit var genresAdapter: ArrayAdapter<String>
    private lateinit var authorsAdapter: ArrayAdapter<String>
    private lateinit var readersAdapter: ArrayAdapter<String>

    private lateinit var genresDialog: MaterialDialog
    private lateinit var authorsDialog: MaterialDialog
    private lateinit var readersDialog: MaterialDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemAlvoliaOpts.setCrashalyticsUser(this@FilterBooksActivity)
        setContentView(R.layout.activity_filter_books)

        genresApi = GenresApi(this)
        authorsApi = AuthorsApi(this)
        readersApi = ReadersApi(this)

        // Placeholder shown when nothing is saved; it is overwritten below if the preferences hold
        // a selection.
        selectedGenres.add(getString(R.string.all_text))
        selectedAuthors.add(getString(R.string.all_text))
        selectedReaders.add(getString(R.string.all_text))

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        // Each category has two keys: the names joined with ", " and their indexes in the full
        // list. Only the names are split back into the selection; the index strings are read just
        // to decide later whether an area click should recheck rows.
        val sorting = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE)
        val sortByGenres = sorting.getString("genres_sort", null)
        val sortByGenresIds = sorting.getString("genres_sort_indexes", null)
        val sortByAuthors = sorting.getString("authors_sort", null)
        val sortByAuthorsIds = sorting.getString("authors_sort_indexes", null)
        val sortByReaders = sorting.getString("readers_sort", null)
        val sortByReadersIds = sorting.getString("readers_sort_indexes", null)

        // Splitting on the same ", " separator that joinToString writes turns "Drama, Poetry" back
        // into two entries.
        if (sortByGenres != null) selectedGenres = sortByGenres.split(", ").toMutableList()
        if (sortByAuthors != null) selectedAuthors = sortByAuthors.split(", ").toMutableList()
        if (sortByReaders != null) selectedReaders = sortByReaders.split(", ").toMutableList()

        val genresArea: RelativeLayout = findViewById(R.id.genres_area)
        val authorsArea: RelativeLayout = findViewById(R.id.authors_area)
        val readersArea: RelativeLayout = findViewById(R.id.readers_area)

        GenresText = findViewById(R.id.genres_text)
        GenresText.text = selectedGenres.joinToString()

        AuthorsText = findViewById(R.id.authors_text)
        AuthorsText.text = selectedAuthors.joinToString()

        ReadersText = findViewById(R.id.readers_text)
        ReadersText.text = selectedReaders.joinToString()

        // The three requests run one after another on a background thread, and the views and
        // dialogs are built only once all three have returned.
        doAsync {
            val genres = genresApi.getGenres()
            val authors = authorsApi.getAuthorsList()
            val readers = readersApi.getReadersList()
            uiThread {
                // A null result leaves that list empty, so its dialog shows no rows but still
                // opens.
                if (genres != null) {
                    for (genre in genres) {
                        genresList.add(genre.name)
                    }
                }
                // The multiple_choice row layout gives each row a checkbox that the ListView's
                // choice mode drives.
                genresAdapter = ArrayAdapter(this@FilterBooksActivity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, genresList)
                if (authors != null) {
                    for (author in authors) {
                        authorsList.add(author.name)
                    }
                }
                authorsAdapter = ArrayAdapter(this@FilterBooksActivity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, authorsList)
                if (readers != null) {
                    for (reader in readers) {
                        readersList.add(reader.name)
                    }
                }
                readersAdapter = ArrayAdapter(this@FilterBooksActivity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, readersList)

                // All three dialogs use the same custom layout, so each holds its own listview and
                // filterEdit, found through dialog.view.
                genresDialog = MaterialDialog(this@FilterBooksActivity).apply {
                    title(R.string.genres)
                    customView(R.layout.listview_filterable)
                    positiveButton(R.string.positive_choise_text)
                    negativeButton(R.string.close_text)
                }

                val genresDialogListView = genresDialog.view.findViewById<ListView>(R.id.listview)
                // CHOICE_MODE_MULTIPLE makes the ListView track checked rows in
                // checkedItemPositions, which the click listener reads.
                genresDialogListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                genresDialogListView.adapter = genresAdapter
                // Each tap rebuilds the selection out of all checked rows, keeping the selected
                // items that the filter text hides, and saves it at once. The positive and
                // negative buttons do not add a separate save step.
                genresDialogListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    selectedGenres = selectedGenres.filter { it in genresList && genresAdapter.getPosition(it) < 0 }.toMutableList()
                    val sorting = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit()
                    val checked: SparseBooleanArray = genresDialogListView.checkedItemPositions
                    // Before this, the selection was cut to entries that are in the loaded list
                    // but hidden by the current filter, so any other entry and every shown row are
                    // dropped; shown rows come back below from their checkboxes. Example:
                    // selection [Drama, Poetry] over [Drama, Fantasy, Poetry] with filter "Po"
                    // showing only Poetry; unchecking Poetry keeps Drama with index 0, adds
                    // nothing, and saves "Drama" and "0".
                    val indexes = selectedGenres.map { genresList.indexOf(it) }.toMutableList()
                    for (index in 0 until checked.size()) {
                        // checkedItemPositions is keyed by position among the shown rows. A
                        // position past the end of the filtered rows makes getItem throw, and that
                        // entry is skipped.
                        try {
                            val state: Boolean = checked.valueAt(index)
                            if (state) {
                                // The name is read through the adapter, so the position refers to
                                // the filtered rows, while indexOf on genresList gives its place
                                // in the full list.
                                val item = genresDialogListView.adapter.getItem(checked.keyAt(index)).toString()
                                selectedGenres.add(item)
                                indexes.add(genresList.indexOf(item))
                            }
                        } catch (e: IndexOutOfBoundsException) { }
                    }
                    // With nothing checked anywhere, the placeholder comes back and both keys are
                    // removed, so the next onCreate starts from the placeholder again.
                    if (selectedGenres.isEmpty()) {
                        selectedGenres.add(getString(R.string.all_text))
                        sorting.remove("genres_sort")
                        sorting.remove("genres_sort_indexes")
                    } else {
                        // Example: [Drama, Poetry] is stored as "Drama, Poetry" with indexes "0,
                        // 2".
                        sorting.putString("genres_sort", selectedGenres.joinToString())
                        sorting.putString("genres_sort_indexes", indexes.joinToString())
                    }
                    GenresText.text = selectedGenres.joinToString()
                    // apply writes the preferences asynchronously; the in-memory selection and
                    // summary text are already updated.
                    sorting.apply()

                    if (genresDialogListView.checkedItemIds.isNotEmpty()) {
                        for (checkedIndex in indexes) {
                            genresDialog.checkItem(checkedIndex)
                        }
                    }
                }
                val genresFilter = genresDialog.view.findViewById<EditText>(R.id.filterEdit)
                genresFilter.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Filtering runs asynchronously and then replaces the rows the adapter
                        // shows. The checks are then set again by name from the current
                        // selection, so checked positions follow the rows now shown.
                        genresAdapter.filter.filter(s) {
                            genresDialogListView.clearChoices()
                            for (i in 0 until genresAdapter.count) genresDialogListView.setItemChecked(i, genresAdapter.getItem(i) in selectedGenres)
                        }
                    }
                })

                authorsDialog = MaterialDialog(this@FilterBooksActivity).apply {
                    title(R.string.authors)
                    customView(R.layout.listview_filterable)
                    positiveButton(R.string.positive_choise_text)
                    negativeButton(R.string.close_text)
                }

                val authorsDialogListView = authorsDialog.view.findViewById<ListView>(R.id.listview)
                authorsDialogListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                authorsDialogListView.adapter = authorsAdapter
                // Same steps as the genres listener, using the author list, adapter, preference
                // keys and summary text.
                authorsDialogListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    selectedAuthors = selectedAuthors.filter { it in authorsList && authorsAdapter.getPosition(it) < 0 }.toMutableList()
                    val sorting = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit()
                    val checked: SparseBooleanArray = authorsDialogListView.checkedItemPositions
                    val indexes = selectedAuthors.map { authorsList.indexOf(it) }.toMutableList()
                    for (index in 0 until checked.size()) {
                        try {
                            val state: Boolean = checked.valueAt(index)
                            if (state) {
                                val item = authorsDialogListView.adapter.getItem(checked.keyAt(index)).toString()
                                selectedAuthors.add(item)
                                indexes.add(authorsList.indexOf(item))
                            }
                        } catch (e: IndexOutOfBoundsException) { }
                    }
                    if (selectedAuthors.isEmpty()) {
                        selectedAuthors.add(getString(R.string.all_text))
                        sorting.remove("authors_sort")
                        sorting.remove("authors_sort_indexes")
                    } else {
                        sorting.putString("authors_sort", selectedAuthors.joinToString())
                        sorting.putString("authors_sort_indexes", indexes.joinToString())
                    }
                    AuthorsText.text = selectedAuthors.joinToString()
                    sorting.apply()

                    if (authorsDialogListView.checkedItemIds.isNotEmpty()) {
                        for (checkedIndex in indexes) {
                            authorsDialog.checkItem(checkedIndex)
                        }
                    }
                }
                val authorsFilter = authorsDialog.view.findViewById<EditText>(R.id.filterEdit)
                authorsFilter.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Same refiltering and rechecking by name as for genres.
                        authorsAdapter.filter.filter(s) {
                            authorsDialogListView.clearChoices()
                            for (i in 0 until authorsAdapter.count) authorsDialogListView.setItemChecked(i, authorsAdapter.getItem(i) in selectedAuthors)
                        }
                    }
                })

                readersDialog = MaterialDialog(this@FilterBooksActivity).apply {
                    title(R.string.readers)
                    customView(R.layout.listview_filterable)
                    positiveButton(R.string.positive_choise_text)
                    negativeButton(R.string.close_text)
                }

                val readersDialogListView = readersDialog.view.findViewById<ListView>(R.id.listview)
                readersDialogListView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
                readersDialogListView.adapter = readersAdapter
                // Same steps as the genres listener, using the reader list, adapter, preference
                // keys and summary text.
                readersDialogListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    selectedReaders = selectedReaders.filter { it in readersList && readersAdapter.getPosition(it) < 0 }.toMutableList()
                    val sorting = getSharedPreferences("FilterBooks", Context.MODE_PRIVATE).edit()
                    val checked: SparseBooleanArray = readersDialogListView.checkedItemPositions
                    val indexes = selectedReaders.map { readersList.indexOf(it) }.toMutableList()
                    for (index in 0 until checked.size()) {
                        try {
                            val state: Boolean = checked.valueAt(index)
                            if (state) {
                                val item = readersDialogListView.adapter.getItem(checked.keyAt(index)).toString()
                                selectedReaders.add(item)
                                indexes.add(readersList.indexOf(item))
                            }
                        } catch (e: IndexOutOfBoundsException) { }
                    }
                    if (selectedReaders.isEmpty()) {
                        selectedReaders.add(getString(R.string.all_text))
                        sorting.remove("readers_sort")
                        sorting.remove("readers_sort_indexes")
                    } else {
                        sorting.putString("readers_sort", selectedReaders.joinToString())
                        sorting.putString("readers_sort_indexes", indexes.joinToString())
                    }
                    ReadersText.text = selectedReaders.joinToString()
                    sorting.apply()

                    if (readersDialogListView.checkedItemIds.isNotEmpty()) {
                        for (checkedIndex in indexes) {
                            readersDialog.checkItem(checkedIndex)
                        }
                    }
                }
                val readersFilter = readersDialog.view.findViewById<EditText>(R.id.filterEdit)
                readersFilter.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Same refiltering and rechecking by name as for genres.
                        readersAdapter.filter.filter(s) {
                            readersDialogListView.clearChoices()
                            for (i in 0 until readersAdapter.count) readersDialogListView.setItemChecked(i, readersAdapter.getItem(i) in selectedReaders)
                        }
                    }
                })

                // Restore the saved selection before showing each dialog
                genresArea.setOnClickListener {
                    // Rows are checked by name from the current selection, which later taps keep
                    // up to date, so an unchecked item stays unchecked and a filter still entered
                    // gets the checks of the rows it shows.
                    if (sortByGenresIds != null && sortByGenresIds.isNotEmpty()) {
                        val genresDialogListView = genresDialog.view.findViewById<ListView>(R.id.listview)
                        for (i in 0 until genresAdapter.count) genresDialogListView.setItemChecked(i, genresAdapter.getItem(i) in selectedGenres)
                    }
                    genresDialog.show()
                }
                authorsArea.setOnClickListener {
                    // sortByAuthorsIds is the value read in onCreate, so this rechecking runs only
                    // when a selection had been saved before this screen opened, not after
                    // selections made during this visit.
                    if (sortByAuthorsIds != null && sortByAuthorsIds.isNotEmpty()) {
                        val authorsDialogListView = authorsDialog.view.findViewById<ListView>(R.id.listview)
                        for (i in 0 until authorsAdapter.count) authorsDialogListView.setItemChecked(i, authorsAdapter.getItem(i) in selectedAuthors)
                    }
                    authorsDialog.show()
                }
                readersArea.setOnClickListener {
                    if (sortByReadersIds != null && sortByReadersIds.isNotEmpty()) {
                        val readersDialogListView = readersDialog.view.findViewById<ListView>(R.id.listview)
                        for (i in 0 until readersAdapter.count) readersDialogListView.setItemChecked(i, readersAdapter.getItem(i) in selectedReaders)
                    }
                    readersDialog.show()
                }
            }
        }
    }

    /**
     * The up arrow acts as the back key, returning to the previous screen instead of starting a
     * new BasicActivity.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.filter_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.apply_filter) {
            // The filter is already saved by each row tap, so applying only opens BasicActivity
            // and finishes this screen; the call still falls through to super.
            startActivity(Intent(this, BasicActivity::class.java))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
