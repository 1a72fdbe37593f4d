package com.selreno.bet.cld.activity

import androidx.appcompat.app.AppCompatActivity
import com.selreno.bet.cld.R

/**
 * Main screen that only inflates activity_main through the constructor and adds no behaviour of
 * its own.
 */
class MainActivity : AppCompatActivity(R.layout.activity_main)
