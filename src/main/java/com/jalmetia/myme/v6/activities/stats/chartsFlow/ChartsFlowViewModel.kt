/*
 * Holds the choices made in the chart creation flow and moves the flow from step to step; the
 * activity and its fragments share one instance. Fragments post to sourcesSelected, typeSelected
 * and nameSelected. Observers attached forever in init check or store each value and call
 * updateState. updateState posts the next ChartsFlowState to onNextUi, or posts onFinish after the
 * name step. The chosen sources and type feed the preview calls into ChartsManager, and saveChart
 * uses the name, sources and type together.
 */
package com.jalmetia.myme.v6.activities.stats.chartsFlow

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.zalvalin.ChartTimeUnit
import com.zalvalin.ChartType
import com.zalvalin.ChartsBuilders.ChartBuilder
import com.zalvalin.ChartsManager
import com.zalvalin.Data.StreamableWithOrigin

class ChartsFlowViewModel : ViewModel() {

    var dataSources: List<StreamableWithOrigin> = listOf()
        private set
    val sourcesSelected = MutableLiveData<Boolean>()

    val typeSelected = MutableLiveData<String>()
    var type: ChartType = ChartType.DURATION_PIE

    val nameSelected = MutableLiveData<String>()
    var name: String = ""

    val onNextUi = MutableLiveData<ChartsFlowState>()
    val onFinish = MutableLiveData<Boolean>()
    val onError = MutableLiveData<String>()


    fun updateSourcesChanged(list: List<StreamableWithOrigin>) {
        this.dataSources = list
    }

    /**
     * Previews use the current dataSources with a YEAR time unit. updateSourcesChanged must
     * therefore run first for a preview to reflect the selection.
     */
    fun chartsSamples(): LiveData<List<ChartBuilder>> {
        return ChartsManager.getInstance().createChartInAllTypes(dataSources, ChartTimeUnit.YEAR)
    }

    fun getChartSample(): LiveData<ChartBuilder> {
        return ChartsManager.getInstance().createChartSample(dataSources, type, ChartTimeUnit.YEAR)
    }

    fun updateState(currentState: ChartsFlowState) {
        when (currentState) {
            ChartsFlowState.SOURCES -> onNextUi.postValue(ChartsFlowState.TIME_TYPES)
            ChartsFlowState.TIME_TYPES -> onNextUi.postValue(ChartsFlowState.NAME)
            ChartsFlowState.NAME -> onFinish.postValue(true)
        }
    }

    fun saveChart() {
        ChartsManager.getInstance().saveChart(name, dataSources, type)
    }

    /**
     * The posted string must match a ChartType constant name, because valueOf throws otherwise;
     * null values are ignored.
     */
    private val typeObserver = Observer<String> {
        when {
            it != null -> {
                updateState(ChartsFlowState.TIME_TYPES)
                this.type = ChartType.valueOf(it)
            }
        }
    }

    private val nameObserver = Observer<String> {
        when {
            it != null -> {
                updateState(ChartsFlowState.NAME)
                this.name = it
                saveChart()
            }
        }
    }

    /**
     * An empty selection posts an error message and keeps the flow on the sources step.
     */
    private val sourcesObserver = Observer<Boolean> {
        when {
            dataSources.isEmpty() -> onError.postValue("Can't create chart without sources")
            else -> updateState(ChartsFlowState.SOURCES)
        }
    }

    // Registered after the observers above are initialized
    init {
        typeSelected.observeForever(typeObserver)
        nameSelected.observeForever(nameObserver)
        sourcesSelected.observeForever(sourcesObserver)
    }

    /**
     * observeForever is not tied to a lifecycle, so each observer has to be detached here.
     */
    override fun onCleared() {
        super.onCleared()
        typeSelected.removeObserver(typeObserver)
        nameSelected.removeObserver(nameObserver)
        sourcesSelected.removeObserver(sourcesObserver)
    }
}
