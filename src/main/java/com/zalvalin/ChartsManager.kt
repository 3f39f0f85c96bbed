/*
 * Keeps a singleton registry of user-defined charts and turns each one into a ChartBuilder for
 * every ChartTimeUnit. Charts are stored as Gson JSON strings in private SharedPreferences, keyed
 * by chart id. initCharts must run first: it sets the application context that the preferences and
 * string lookups need, optionally writes default charts, loads the saved ones and rebuilds all
 * builders. It rebuilds them again on a coroutine and whenever the faces database signals
 * readiness or session changes. Builders are posted to one MutableLiveData per time unit. Save,
 * delete and rebuild paths lock the manager instance and replace the copied collections wholesale
 * rather than mutating them.
 */
package com.zalvalin

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalvalin.ChartsBuilders.ChartBuilder
import com.zalvalin.ChartsBuilders.DurationPieChartBuilder
import com.zalvalin.ChartsBuilders.LeaderBoardChartBuilder
import com.zalvalin.Data.ChartsDataAPI
import com.zalvalin.Data.RedMachines.AllFacesDataProvider
import com.zalvalin.Data.RedMachines.F2FTimeDataProvider
import com.zalvalin.Data.RedMachines.MultipleProviderDataProvider
import com.zalvalin.Data.StreamableDSOriginType
import com.zalvalin.Data.StreamableWithOrigin
import com.google.gson.Gson
import com.jalmetia.logic_myme.db.db
import com.jalmetia.logic_myme.helper.disposedBy
import com.jalmetia.logic_myme.repository.repo
import com.jalmetia.logic_myme.repository.models.faces.EveryoneTag
import com.jalmetia.logic_myme.repository.segments.faces.RepositoryGroups
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChartsManager private constructor() {

    companion object {

        @JvmField
        val instance = ChartsManager()
        fun getInstance() = instance
    }

    /**
     * Name of the preferences file; every key inside it is a chart id whose value is one chart's
     * JSON, so clearing the file drops every saved chart.
     */
    private val SP_KEY = "jalmetia.myme.charts_sp"
    private val gson = Gson()

    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Set only by initCharts; reading sharedPreferences or calling createDefaultCharts earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Application

    //list of user charts CRUD
    private var customCharts: List<CustomChart> = emptyList()
        get() = field.toList() // the getter returns a copy, so any change must be assigned back to this property
        set(charts) {
            field = charts.toList()
        }

    //these are the charts to be viewed, they are saved so we can access them faster and we don't need to rebuild them all the time
    private var mappedChartsBuilders: Map<ChartTimeUnit, List<ChartBuilder>> = emptyMap()
        get() = field.mapValues { it.value.toList() }
        set(value) {
            field = value.mapValues { it.value.toList() }
        }
    /**
     * Each LiveData is created once in init and never replaced, so observers obtained from
     * getChartsLiveData keep receiving later posts; the getter copies only the map.
     */
    private var chartsBuildersLiveData: Map<ChartTimeUnit, MutableLiveData<List<ChartBuilder>>> = emptyMap()
        get() = field.toMap()
        set(value) {
            field = value.toMap()
        }


    init {
        // Seeds a key for every time unit; buildCharts only maps over existing keys, so a unit
        // missing here would never get builders.
        this.mappedChartsBuilders = ChartTimeUnit.values().map { it to arrayListOf<ChartBuilder>() }.toMap()
        this.chartsBuildersLiveData = ChartTimeUnit.values().map { it to MutableLiveData<List<ChartBuilder>>() }.toMap()
    }

    /**
     * Fetched again on each access through the stored application context.
     */
    private val sharedPreferences: SharedPreferences
        get() = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE)

    /**
     * Each call with skipDefaults false stores two more default charts under fresh ids.
     */
    fun initCharts(context: Context, skipDefaults: Boolean) {
        this.context = context.applicationContext as Application

        if (!skipDefaults)
            createDefaultCharts()

        // Runs after the defaults are written; apply updates the in-memory preferences at once, so
        // getSavedCharts already sees them.
        getSavedCharts()

        GlobalScope.launch {
            buildCharts()
            updateLiveData()
        }

        // Every readiness or session-change event triggers a full rebuild on the computation
        // scheduler; the subscriptions are held in compositeDisposable.
        db.faces
                .isReadyRx
                .observeOn(Schedulers.computation())
                .subscribe {
                    buildCharts()
                    updateLiveData()
                }
                .disposedBy(compositeDisposable)

        db.faces.changesFromSessions
                .observeOn(Schedulers.computation())
                .subscribe {
                    buildCharts()
                    updateLiveData()
                }
                .disposedBy(compositeDisposable)
    }

    /**
     * Writes only to preferences, not to customCharts; these charts reach memory when
     * getSavedCharts reads them back.
     */
    fun createDefaultCharts() {
        val workAndPersonalLifeChartId = generateChartId()
        val groupIds = listOf(RepositoryGroups.DefaultGroup.WORK,
                RepositoryGroups.DefaultGroup.FAMILY,
                RepositoryGroups.DefaultGroup.FRIENDS).map { StreamableWithOrigin(StreamableDSOriginType.TAGS, it.id) }
        // With three tag sources, createProviderByChartType takes the multi-source path, so this
        // pie is not divided per unit.
        saveChartInSp(workAndPersonalLifeChartId, CustomChart(workAndPersonalLifeChartId, groupIds, ChartType.DURATION_PIE, "Work vs Personal Life"))

        val leaderBoardChartId = generateChartId()
        saveChartInSp(leaderBoardChartId, CustomChart(leaderBoardChartId, listOf(StreamableWithOrigin(StreamableDSOriginType.EVERYONE, EveryoneTag().id)), ChartType.LEADER_BOARD, context.getString(R.string.leaderboard)))
    }

    /**
     * Builds one throwaway chart per ChartType, using the type name as its id, and keeps only
     * builders that report canBuild. Nothing is persisted or added to the managed lists, and the
     * LiveData stays empty until the coroutine posts.
     */
    fun createChartInAllTypes(dataSources: List<StreamableWithOrigin>, timeUnit: ChartTimeUnit): LiveData<List<ChartBuilder>> {
        val resultLiveData = MutableLiveData<List<ChartBuilder>>()
        GlobalScope.launch {
            val chartBuilders = ChartType.values().map {
                val chart = CustomChart(it.name, dataSources, it, it.displayName)
                getChart(chart, timeUnit)
            }
            resultLiveData.postValue(chartBuilders.filter{it.canBuild})
        }
        return resultLiveData
    }

    /**
     * Builds a single unsaved preview chart; no title is passed, so getTitleOrDefault decides the
     * label, and the result is not filtered by canBuild.
     */
    fun createChartSample(dataSources: List<StreamableWithOrigin>, type: ChartType, timeUnit: ChartTimeUnit): LiveData<ChartBuilder> {
        val resultLiveData = MutableLiveData<ChartBuilder>()
        GlobalScope.launch {
            val chart = CustomChart(type.name, dataSources, type)
            resultLiveData.postValue(getChart(chart, timeUnit))
        }
        return resultLiveData
    }

    fun getChartsLiveData(chartTimeUnit: ChartTimeUnit): LiveData<List<ChartBuilder>> {
        // init creates an entry for every enum value, so the exception is reached only if that map
        // loses a key.
        return chartsBuildersLiveData[chartTimeUnit] ?: throw RuntimeException("Chart time unit is invalid")
    }

    /**
     * CRUD
     */
    fun saveChart(title: String, members: List<StreamableWithOrigin>, chartType: ChartType) {
        // The chart is added to memory immediately, its builders are computed in the background,
        // and the preferences write happens right away.
        val newChartId = generateChartId()
        val newChart = CustomChart(newChartId, members, chartType, title)

        //update saved charts
        synchronized(this) { customCharts += newChart }

        //update chart builders
        GlobalScope.launch {
            // Locks the manager rather than the coroutine, so this block is serialized with
            // buildCharts, deleteChart and deleteAllCharts.
            synchronized(this@ChartsManager) {
                // A rebuild may already hold a builder for the new chart, and a delete may have removed it.
                if (customCharts.none { it.id == newChartId }) return@launch
                val tmpMappedBuilders = mappedChartsBuilders
                val mappedChartsBuildersWithNewChart = tmpMappedBuilders.mapValues { unitWithBuilders ->
                    if (unitWithBuilders.value.any { it.id == newChartId }) return@mapValues unitWithBuilders.value
                    val newBuilder = getChart(newChart, unitWithBuilders.key)
                    unitWithBuilders.value + newBuilder
                }
                mappedChartsBuilders = mappedChartsBuildersWithNewChart
                updateLiveData()
            }
        }

        //save chart in shared prefs
        saveChartInSp(newChartId, newChart)
    }

    private fun generateChartId(): String = UUID.randomUUID().toString()

    /**
     * Writing under an existing id overwrites that chart; apply persists to disk asynchronously.
     */
    private fun saveChartInSp(newChartId: String, newChart: CustomChart) {
        val editor = sharedPreferences.edit()
        editor.putString(newChartId, gson.toJson(newChart))
        editor.apply()
    }

    /**
     * Removes the chart from the builders, the in-memory list, the posted LiveData and the
     * preferences. An unknown id changes nothing but still reposts the current lists.
     */
    @Synchronized
    fun deleteChart(idToDelete: String) {
        //delete from chart builders
        val tmpChartBuilders = mappedChartsBuilders
        val updatedChartBuilders = tmpChartBuilders.mapValues { unitWithBuilders ->
            unitWithBuilders.value.filter { it.id != idToDelete }
        }
        mappedChartsBuilders = updatedChartBuilders

        //delete from custom charts
        val tmpCharts = customCharts
        val updatedCharts = tmpCharts.filter { it.id != idToDelete }
        customCharts = updatedCharts

        //update [shown] charts per time unit
        updateLiveData()

        //delete from sharedPrefs
        val editor = sharedPreferences.edit()
        editor.remove(idToDelete)
        editor.apply()
    }

    /**
     * Only a later createDefaultCharts call brings the default charts back.
     */
    @Synchronized
    fun deleteAllCharts() {
        // Every time unit keeps its key with no builders, so updateLiveData posts an empty list.
        mappedChartsBuilders = ChartTimeUnit.values().map { it to emptyList<ChartBuilder>() }.toMap()
        customCharts = emptyList()
        updateLiveData()

        val editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Discards every existing builder and queries data again for each chart in each time unit, so
     * the work grows as charts times units.
     */
    @Synchronized
    private fun buildCharts() {
        val charts = customCharts

        val mappedChartsBuilders = mappedChartsBuilders
        val mappedAllCharts = mappedChartsBuilders.mapValues { unitWithBuilders ->
            val builders = charts.map { getChart(it, unitWithBuilders.key) }
            builders
        }

        this.mappedChartsBuilders = mappedAllCharts
    }

    /**
     * Worked example on 15 March: WEEK gives 8 March 00:00:00.000 to 15 March 23:59:59.999, which
     * covers eight calendar days; MONTH starts on 15 February 00:00.
     */
    private fun getChart(customChart: CustomChart, timeUnit: ChartTimeUnit): ChartBuilder {
        val endTime = getEndTime()
        val startTime = getStartTime(timeUnit, endTime)

        val dataProvider = createProviderByChartType(customChart.dataSources, customChart.chartType)
        val builder = when (customChart.chartType) {
            ChartType.DURATION_PIE -> DurationPieChartBuilder(customChart.id, customChart.getTitleOrDefault(), dataProvider.data(startTime, endTime))
            ChartType.LEADER_BOARD -> LeaderBoardChartBuilder(customChart.id, customChart.getTitleOrDefault(), dataProvider.data(startTime, endTime))
        }

        return builder
    }

    private fun createProviderByChartType(dataSources: List<StreamableWithOrigin>, chartType: ChartType): ChartsDataAPI {
        return when (chartType) {
            ChartType.DURATION_PIE -> {
                //a single data source: everyone is expanded to all contacts, a tag is divided per unit
                if (dataSources.size <= 1 && dataSources.isNotEmpty()) {
                    when (dataSources.first().origin) {
                        StreamableDSOriginType.EVERYONE -> {
                            val contactsList = repo.people.contacts()
                            val singleContact = contactsList
                                    .map { StreamableWithOrigin(StreamableDSOriginType.PEOPLE, it.key) }
                            createProvider(singleContact, true)
                        }
                        StreamableDSOriginType.TAGS -> createProvider(dataSources, true)
                        else -> createProvider(dataSources, false)
                    }
                } else {
                    //else take all of relevant streamables from dataSources combine them
                    //depending on the origin we take the appropriate datasource.
                    createProvider(dataSources, false)
                }
            }
            ChartType.LEADER_BOARD -> {
                // If any source is EVERYONE, the whole list is replaced by contacts and the other
                // sources are dropped; leaderboards are always divided per unit.
                val relevantStreamables = if (dataSources.any { it.origin == StreamableDSOriginType.EVERYONE }) {
                    // the everyone tag is replaced by a data source of type PEOPLE for every contact
                    repo.people.contacts()
                            .map { StreamableWithOrigin(StreamableDSOriginType.PEOPLE, it.key) }
                } else {
                    dataSources
                }
                createProvider(relevantStreamables, true)
            }
        }
    }

    /**
     * Combines sub-providers by origin. EVERYONE adds AllFacesDataProvider, and PEOPLE or TAGS add
     * F2FTimeDataProvider, which receives the full source list. With no matching origin, the
     * provider has no sub-providers.
     */
    private fun createProvider(dataSources: List<StreamableWithOrigin>, dividedPerUnit: Boolean): ChartsDataAPI {
        val dataProvider = MultipleProviderDataProvider()
        val dataOrigins = dataSources.map { it.origin }
        if (dataOrigins.contains(StreamableDSOriginType.EVERYONE))
            dataProvider.use(AllFacesDataProvider())
        if (dataOrigins.contains(StreamableDSOriginType.PEOPLE) || dataOrigins.contains(StreamableDSOriginType.TAGS)) {
            dataProvider.use(F2FTimeDataProvider(dataSources, dividedPerUnit))
        }
        return dataProvider
    }

    /**
     * postValue may be called from any thread. If several posts happen before the main thread
     * runs, only the last value is delivered, and a unit missing from mappedChartsBuilders
     * receives null.
     */
    private fun updateLiveData() {
        chartsBuildersLiveData.entries.forEach { entry ->
            entry.value.postValue(mappedChartsBuilders[entry.key])
        }
    }

    /**
     * Uses the last millisecond of the current local day.
     */
    private fun getEndTime(): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return cal.timeInMillis
    }

    private fun getStartTime(timeUnit: ChartTimeUnit, endTime: Long): Long {
        val cal = Calendar.getInstance()
        cal.timeInMillis = endTime
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)

        // Any other time unit keeps the start at midnight of the end day, so its range is today
        // only.
        when (timeUnit) {
            ChartTimeUnit.WEEK -> cal.add(Calendar.WEEK_OF_YEAR, -1)
            ChartTimeUnit.MONTH -> cal.add(Calendar.MONTH, -1)
            ChartTimeUnit.YEAR -> cal.add(Calendar.YEAR, -1)
            else -> {
            }
        }
        return cal.timeInMillis
    }

    /**
     * Parses every String value as CustomChart JSON and ignores values of other types; malformed
     * JSON makes Gson throw. The in-memory list is replaced entirely.
     */
    private fun getSavedCharts() {
        val tmpSharedPreferences = sharedPreferences
        val chartsGson = tmpSharedPreferences.all.values
                .filterIsInstance<String>()
                .map { gson.fromJson(it, CustomChart::class.java) }
        customCharts = chartsGson
    }
}
