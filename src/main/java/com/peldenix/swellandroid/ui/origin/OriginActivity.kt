package com.peldenix.swellandroid.ui.origin

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.peldenix.swellandroid.R
import com.peldenix.swellandroid.Util.SwellContext
import com.peldenix.swellandroid.ViewModel.OriginViewModel
import com.peldenix.swellandroid.ui.filter.FilterForm

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
* Lista as origens carregadas pelo model; ao escolher uma, ela é gravada
* no FilterForm e o usuário volta para a tela anterior
*/
class OriginActivity : AppCompatActivity() {

    private lateinit var viewmodel: OriginViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<OriginAdapter.MyViewOrigin>
    private lateinit var viewManager: RecyclerView.LayoutManager


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_origin)

        try {
            viewmodel = OriginViewModel(SwellContext.appContext)
            /// Lidar com os dados de erro / conversão do model na UI se necessário
            viewmodel.errorMessage.observe(this, Observer { errorMessage ->
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_SHORT).show()
                    // The one-second delay keeps the toast visible before the screen closes,
                    // because onBackPressed here finishes the activity.
                    Handler().postDelayed({
                        onBackPressed()
                    }, 1000)
                }
            })

            /// Se esta sendo rodado operação assincrona durante o fetch, podemos usar a variavel de isLoading
            viewmodel.isLoading.observe(this, Observer<Boolean> { isLoading ->

                //Atualizar o Progress Bar
                findViewById<View>(R.id.originViewLoading).visibility = if (isLoading) View.VISIBLE else View.GONE

                // This observer runs on every loading change, not only when loading ends, so the
                // layout manager and adapter are rebuilt each time.
                viewManager = LinearLayoutManager(this)

                val origins = viewmodel.origins

                if (origins != null) {
                    // The empty-state background shows only when the list has zero origins and is
                    // hidden otherwise.
                    findViewById<View>(R.id.originViewBackground).visibility = if (origins.count() == 0) View.VISIBLE else View.GONE
                    recyclerView = findViewById<RecyclerView>(R.id.originRecyclerView).apply {
                        // Se apenas conteudo tiver tamanho fixo para o recycler view use o comando abaixo pra melhor performance
                        setHasFixedSize(true)

                        // Usar gerenciador para a lista
                        layoutManager = viewManager

                        // Especificar uma adaptação para a lista
                        setAdapter(OriginAdapter(origins))

                        try {

                            // The cast matches the OriginAdapter set just above. The chosen origin
                            // goes into the shared FilterForm instance before the screen closes.
                            var originAdapter = adapter as OriginAdapter
                            originAdapter.onItemClick = {
                                FilterForm.instance.origin = it.toString()
                                onBackPressed()
                            }

                        } catch (error: Exception) {
                            Log.e("Error", error.localizedMessage.toString())
                        }
                    }
                } else {
                    // With no origins, the list and background keep their previous state.
                    Log.e("Error", "SEM DADOS")
                }
            })
            viewmodel.fetchOrigins()

        } catch (error: Exception) {
            // Setup errors are only printed, and the screen stays open.
            error.printStackTrace()
        }
    }

    // Fecha a tela com a animação de navegação
    override fun onBackPressed() {

        // overridePendingTransition comes right after finish so the custom animation replaces the
        // default exit one.
        finish()
        overridePendingTransition(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim)
    }
}
