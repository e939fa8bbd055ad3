// Replacement for NestRefresh (ToDou): told when the user pulls the list down past its top.
package com.todou.nestrefresh.base

interface OnRefreshListener {
    fun onRefresh()
}
