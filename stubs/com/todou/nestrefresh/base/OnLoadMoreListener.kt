// Replacement for NestRefresh (ToDou): told when the user pulls the list up past its end.
package com.todou.nestrefresh.base

interface OnLoadMoreListener {
    fun onLoadMore()
}
