/*
 * Hilt module that provides the auth repository and the two Retrofit APIs as singletons. Both APIs
 * share one OkHttpClient, which rewrites the User-Agent on each request, and both take their base
 * URL from Config and use Gson for bodies. The repository gets its AuthApi from provideAuthApi
 * through Hilt.
 */
package br.cdn.tv.br.stbnative.data.di

import android.content.Context

import br.cdn.tv.br.stbnative.data.remote.AuthApi
import br.cdn.tv.br.stbnative.data.remote.VodApi
import br.cdn.tv.br.stbnative.data.repositories.AuthRepository
import br.cdn.tv.br.stbnative.utils.config.Config
import br.cdn.tv.br.stbnative.utils.config.PropertiesEnum

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    // Interceptor que força o User-Agent em TODAS as requests
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addNetworkInterceptor { chain ->
            val req = chain.request().newBuilder()
                .removeHeader("user-agent")
                .addHeader("User-Agent", "cdntv-stb/1.2.19")
                .build()
            chain.proceed(req)
        }
        .build()


    /**
     * Depends on the AuthApi from provideAuthApi below, so Hilt builds that first.
     */
    @Provides
    @Singleton
    fun provideAuthRepository(
        api: AuthApi
    ) = AuthRepository(api)


    @Provides
    @Singleton
    fun provideVodApi(
        @ApplicationContext context: Context
    ): VodApi {
        return Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config(context)[PropertiesEnum.BASE_URL])
            .build()
            .create(VodApi::class.java)
    }

    @Provides
    @Singleton
    fun provideAuthApi(
        @ApplicationContext context: Context
    ): AuthApi {
        return Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(Config(context)[PropertiesEnum.BASE_URL])
            .build()
            .create(AuthApi::class.java)
    }
}
