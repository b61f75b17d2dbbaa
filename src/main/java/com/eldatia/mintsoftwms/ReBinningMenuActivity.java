package com.eldatia.mintsoftwms;

import androidx.appcompat.app.AppCompatActivity;

public class ReBinningMenuActivity extends AppCompatActivity {
}
